/*
 * Converts a Chunk to and from XML with the TikXml reader and writer. fromXml creates an empty
 * Chunk and skips or rejects the root's attributes. It then loops over the child elements, and
 * each tag is looked up in childElementBinders, whose binder fills one String field. toXml writes
 * the same four tags back and leaves out any whose field is null. config.exceptionOnUnreadXml()
 * sets how strict this is: when true, an unknown attribute, tag or stray text throws IOException;
 * when false, it is skipped.
 */
package com.solsanor.model;

import com.tickaroo.tikxml.TikXmlConfig;
import com.tickaroo.tikxml.XmlReader;
import com.tickaroo.tikxml.XmlWriter;
import com.tickaroo.tikxml.typeadapter.ChildElementBinder;
import com.tickaroo.tikxml.typeadapter.TypeAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Chunk$$TypeAdapter implements TypeAdapter<Chunk> {

  /**
   * Maps a tag name to the binder that fills the matching field. It is built once per adapter
   * instance in the initializer below. Lookup is case-sensitive, so <transcript> does not match
   * "Transcript".
   */
  private Map<String, ChildElementBinder<Chunk>> childElementBinders;

  {
    childElementBinders = new HashMap<String, ChildElementBinder<Chunk>>();
    childElementBinders.put("Transcript", new ChildElementBinder<Chunk>() {
  @Override
  public void fromXml(XmlReader reader, TikXmlConfig config, Chunk value) throws IOException {
  
     // Attributes on the child element map to nothing, so each is skipped. A name starting with
     // "xmlns" is let through even in strict mode, so namespace declarations never throw.
     while(reader.hasAttribute()) {
        String name = reader.nextAttributeName();
        if(config.exceptionOnUnreadXml() && !name.startsWith("xmlns")) {
          throw new IOException("Unread attribute '" + name + "' at path " + reader.getPath());
        }
        reader.skipAttributeValue();
     }
  
     // Takes the element's text as is. If <Transcript> appears twice, the later read overwrites
     // the earlier one.
     value.Transcript = reader.nextTextContent();
  }
});
    // Same attribute rule as Transcript. Number, EndTime and StartTime are stored as raw text, so
    // times and numbers are not parsed or checked here.
    childElementBinders.put("Number", new ChildElementBinder<Chunk>() {
  @Override
  public void fromXml(XmlReader reader, TikXmlConfig config, Chunk value) throws IOException {
  
     while(reader.hasAttribute()) {
        String name = reader.nextAttributeName();
        if(config.exceptionOnUnreadXml() && !name.startsWith("xmlns")) {
          throw new IOException("Unread attribute '" + name + "' at path " + reader.getPath());
        }
        reader.skipAttributeValue();
     }
  
     value.Number = reader.nextTextContent();
  }
});
    childElementBinders.put("EndTime", new ChildElementBinder<Chunk>() {
  @Override
  public void fromXml(XmlReader reader, TikXmlConfig config, Chunk value) throws IOException {
  
     while(reader.hasAttribute()) {
        String name = reader.nextAttributeName();
        if(config.exceptionOnUnreadXml() && !name.startsWith("xmlns")) {
          throw new IOException("Unread attribute '" + name + "' at path " + reader.getPath());
        }
        reader.skipAttributeValue();
     }
  
     value.EndTime = reader.nextTextContent();
  }
});
    childElementBinders.put("StartTime", new ChildElementBinder<Chunk>() {
  @Override
  public void fromXml(XmlReader reader, TikXmlConfig config, Chunk value) throws IOException {
  
     while(reader.hasAttribute()) {
        String name = reader.nextAttributeName();
        if(config.exceptionOnUnreadXml() && !name.startsWith("xmlns")) {
          throw new IOException("Unread attribute '" + name + "' at path " + reader.getPath());
        }
        reader.skipAttributeValue();
     }
  
     value.StartTime = reader.nextTextContent();
  }
});
  }
  
  @Override
  public Chunk fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
    Chunk value = new Chunk();
  
    // No attribute of <Chunk> itself is mapped. Each one is skipped, or rejected in strict mode
    // unless it is an xmlns declaration.
    while(reader.hasAttribute()) {
      String name = reader.nextAttributeName();
  
      if(config.exceptionOnUnreadXml() && !name.startsWith("xmlns")) {
        throw new IOException("Could not map the xml attribute with the name '" + name + "' at path " + reader.getPath() + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
      }
  
      reader.skipAttributeValue();
    }
   
    // Child tags are matched by name, so their order in the input does not matter. The loop ends
    // when the reader reports neither a child element nor text. It does not call endElement for
    // <Chunk> itself.
    while(true) {
      if(reader.hasElement()) {
        reader.beginElement();
        String tag = reader.nextElementName();
  
        ChildElementBinder<Chunk> binder = childElementBinders.get(tag);
        if(binder != null) {
           binder.fromXml(reader, config, value);
           // endElement is called only after a binder has run. The skip branch does not call it,
           // because skipRemainingElement moves past the rest of that element.
           reader.endElement();
        } else {
          if(config.exceptionOnUnreadXml()) {
             throw new IOException("Could not map the xml element with the tag name <" + tag + "> at path '"+ reader.getPath() + "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
          } else {
             reader.skipRemainingElement();
          }
        }
      } else if(reader.hasTextContent()) {
        // Bare text between child tags, such as "abc" in "abc<Number>1</Number>", ends up here.
        if(config.exceptionOnUnreadXml()) {
          throw new IOException("Could not map the xml element's text content at path '" + reader.getPath() + " to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
        } else {
          reader.skipTextContent();
        }
     } else {
        break;
     }
    }
  
    return value;
  }
  
  @Override
  public void toXml(XmlWriter writer, TikXmlConfig config, Chunk value, String tagName) throws IOException {
   // A null Chunk writes nothing at all, not even an empty element.
   if(value != null) {
    if(tagName == null) {
      writer.beginElement("Chunk");
    } else {
      writer.beginElement(tagName);
    }
  
    
  
      // Chunk.Transcript
      if(value.Transcript != null) {
        // A null field is left out entirely, so a Chunk with only Number set writes
        // <Chunk><Number>1</Number></Chunk>. Fields are written in the order Transcript, Number,
        // EndTime, StartTime.
        writer.beginElement("Transcript");
        String content = value.Transcript;
        if(content != null) {
          writer.textContent(content);
        }
        writer.endElement();
      }
     
  
      // Chunk.Number
      if(value.Number != null) {
        writer.beginElement("Number");
        String content = value.Number;
        if(content != null) {
          writer.textContent(content);
        }
        writer.endElement();
      }
     
  
      // Chunk.EndTime
      if(value.EndTime != null) {
        writer.beginElement("EndTime");
        String content = value.EndTime;
        if(content != null) {
          writer.textContent(content);
        }
        writer.endElement();
      }
     
  
      // Chunk.StartTime
      if(value.StartTime != null) {
        writer.beginElement("StartTime");
        String content = value.StartTime;
        if(content != null) {
          writer.textContent(content);
        }
        writer.endElement();
      }
     
   // Closes the element opened with either "Chunk" or the given tagName.
   writer.endElement();
   } 
  }
  
   }
