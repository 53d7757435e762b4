/*
 * Converts a ChunkTranslate to and from a <Chunk> element that has Number and Translation
 * children. fromXml skips or rejects the root's attributes, then hands each child tag to its
 * binder from childElementBinders until the element body runs out. toXml writes only the non-null
 * fields. With exceptionOnUnreadXml enabled, unknown attributes, tags or stray text throw
 * IOException instead of being skipped.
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

public class ChunkTranslate$$TypeAdapter implements TypeAdapter<ChunkTranslate> {

  /**
   * Holds only "Translation" and "Number", so here the StartTime, EndTime and Transcript children
   * that Chunk reads count as unknown tags.
   */
  private Map<String, ChildElementBinder<ChunkTranslate>> childElementBinders;

  {
    childElementBinders = new HashMap<String, ChildElementBinder<ChunkTranslate>>();
    childElementBinders.put("Translation", new ChildElementBinder<ChunkTranslate>() {
  @Override
  public void fromXml(XmlReader reader, TikXmlConfig config, ChunkTranslate value) throws IOException {
  
     // Attributes on a child element are skipped, but in strict mode they throw unless the name
     // starts with "xmlns".
     while(reader.hasAttribute()) {
        String name = reader.nextAttributeName();
        if(config.exceptionOnUnreadXml() && !name.startsWith("xmlns")) {
          throw new IOException("Unread attribute '" + name + "' at path " + reader.getPath());
        }
        reader.skipAttributeValue();
     }
  
     // Text is stored unparsed. A repeated <Translation> replaces the earlier value.
     value.Translation = reader.nextTextContent();
  }
});
    childElementBinders.put("Number", new ChildElementBinder<ChunkTranslate>() {
  @Override
  public void fromXml(XmlReader reader, TikXmlConfig config, ChunkTranslate value) throws IOException {
  
     while(reader.hasAttribute()) {
        String name = reader.nextAttributeName();
        if(config.exceptionOnUnreadXml() && !name.startsWith("xmlns")) {
          throw new IOException("Unread attribute '" + name + "' at path " + reader.getPath());
        }
        reader.skipAttributeValue();
     }
  
     // Number stays a String, so "007" keeps its leading zeros.
     value.Number = reader.nextTextContent();
  }
});
  }
  
  @Override
  public ChunkTranslate fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
    ChunkTranslate value = new ChunkTranslate();
  
    // Attributes on the <Chunk> root are never mapped and are consumed before the child loop
    // starts.
    while(reader.hasAttribute()) {
      String name = reader.nextAttributeName();
  
      if(config.exceptionOnUnreadXml() && !name.startsWith("xmlns")) {
        throw new IOException("Could not map the xml attribute with the name '" + name + "' at path " + reader.getPath() + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
      }
  
      reader.skipAttributeValue();
    }
   
    // Runs until the reader has no further element or text, so the children may come in any order.
    // It does not close the <Chunk> element itself.
    while(true) {
      if(reader.hasElement()) {
        reader.beginElement();
        String tag = reader.nextElementName();
  
        ChildElementBinder<ChunkTranslate> binder = childElementBinders.get(tag);
        // An unmatched tag either throws or is skipped as a whole by skipRemainingElement, so
        // endElement is called only on the binder path.
        if(binder != null) {
           binder.fromXml(reader, config, value);
           reader.endElement();
        } else {
          if(config.exceptionOnUnreadXml()) {
             throw new IOException("Could not map the xml element with the tag name <" + tag + "> at path '"+ reader.getPath() + "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
          } else {
             reader.skipRemainingElement();
          }
        }
      } else if(reader.hasTextContent()) {
        // Stray text outside any child tag is never stored.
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
  public void toXml(XmlWriter writer, TikXmlConfig config, ChunkTranslate value, String tagName) throws IOException {
   // A null value produces no output.
   if(value != null) {
  
       
  
    // A null tagName writes <Chunk>. GarvoDexTranslateData passes "Chunk" explicitly.
    if(tagName == null) {
      writer.beginElement("Chunk");
    } else {
      writer.beginElement(tagName);
    }
  
    
  
      // ChunkTranslate.Translation
      if(value.Translation != null) {
        // Translation is written before Number, and a field is omitted when it is null.
        writer.beginElement("Translation");
        String content = value.Translation;
        if(content != null) {
          writer.textContent(content);
        }
        writer.endElement();
      }
     
  
      // ChunkTranslate.Number
      if(value.Number != null) {
        writer.beginElement("Number");
        String content = value.Number;
        if(content != null) {
          writer.textContent(content);
        }
        writer.endElement();
      }
     
   // Closes whichever tag was opened above.
   writer.endElement();
   } 
  }
  
   }
