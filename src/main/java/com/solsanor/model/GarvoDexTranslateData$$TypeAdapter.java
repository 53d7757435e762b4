/*
 * Converts GarvoDexTranslateData, which is a Number property plus two lists, each inside its own
 * wrapper element. fromXml sends each top-level child to a binder by tag. For <GarvoDexChunks> and
 * <Wordlist>, a nested binder walks the wrapper and passes each <Chunk> or <word> inside it to the
 * adapter config holds for ChunkTranslate or WordTranslate, appending the result. toXml does the
 * reverse and writes every list item through those same adapters.
 */
package com.solsanor.model;

import com.tickaroo.tikxml.TikXmlConfig;
import com.tickaroo.tikxml.XmlReader;
import com.tickaroo.tikxml.XmlWriter;
import com.tickaroo.tikxml.typeadapter.ChildElementBinder;
import com.tickaroo.tikxml.typeadapter.NestedChildElementBinder;
import com.tickaroo.tikxml.typeadapter.TypeAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import com.garvodex.base.model.WordTranslate;

/**
 * Maps <GarvoDexData> to GarvoDexTranslateData. Child tags are matched by name, so their order in
 * the input does not matter.
 */
public class GarvoDexTranslateData$$TypeAdapter implements TypeAdapter<GarvoDexTranslateData>  {

  /**
   * Top-level keys are Number, GarvoDexChunks and Wordlist. Any other tag is rejected or skipped
   * according to exceptionOnUnreadXml.
   */
  private Map<String, ChildElementBinder<GarvoDexTranslateData>> childElementBinders;

  {
    childElementBinders = new HashMap<>();
    childElementBinders.put("Number", new ChildElementBinder<GarvoDexTranslateData>() {
  @Override
  public void fromXml(XmlReader reader, TikXmlConfig config, GarvoDexTranslateData value) throws IOException {
  
     while(reader.hasAttribute()) {
        String name = reader.nextAttributeName();
        if(config.exceptionOnUnreadXml() && !name.startsWith("xmlns")) {
          throw new IOException("Unread attribute '" + name + "' at path " + reader.getPath());
        }
        reader.skipAttributeValue();
     }
  
     // If <Number> appears more than once, the last value wins.
     value.Number = reader.nextTextContent();
  }
});
    // This map belongs to the nested binder and accepts only <Chunk> children inside the
    // <GarvoDexChunks> wrapper.
    childElementBinders.put("GarvoDexChunks", new NestedChildElementBinder<GarvoDexTranslateData>(false) {
  { // Instance initializer block
    childElementBinders = new HashMap<>();
    childElementBinders.put("Chunk", new ChildElementBinder<GarvoDexTranslateData>() {
  @Override
  public void fromXml(XmlReader reader, TikXmlConfig config, GarvoDexTranslateData value) throws IOException {
  
     // Each <Chunk> appends, so document order is kept. A second <GarvoDexChunks> wrapper appends
     // to the same list rather than replacing it.
     if(value.GarvoDexChunks == null) {
        value.GarvoDexChunks = new ArrayList<>();
     }
  
     // The item is parsed as ChunkTranslate, not Chunk, even though both use the <Chunk> tag. The
     // adapter is looked up from config for each item.
     value.GarvoDexChunks.add(config.getTypeAdapter(ChunkTranslate.class).fromXml(reader,config));
  }
});
}
  
});
    childElementBinders.put("Wordlist", new NestedChildElementBinder<GarvoDexTranslateData>(false) {
  { // Instance initializer block
    childElementBinders = new HashMap<>();
    childElementBinders.put("word", new ChildElementBinder<GarvoDexTranslateData>() {
  @Override
  public void fromXml(XmlReader reader, TikXmlConfig config, GarvoDexTranslateData value) throws IOException {
  
     // Wordlist is created lazily in the same way and stays null while no <word> has been read.
     if(value.Wordlist == null) {
        value.Wordlist = new ArrayList<>();
     }
  
     // Only the lowercase tag "word" matches, so <Word> inside <Wordlist> counts as unknown.
     value.Wordlist.add(config.getTypeAdapter(WordTranslate.class).fromXml(reader,config));
  }
});
}
  
});
  }
  
  @Override
  public GarvoDexTranslateData fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
    GarvoDexTranslateData value = new GarvoDexTranslateData();
  
    // Attributes on <GarvoDexData> are skipped, or rejected in strict mode unless they are xmlns
    // declarations.
    while(reader.hasAttribute()) {
      String name = reader.nextAttributeName();
  
      if(config.exceptionOnUnreadXml() && !name.startsWith("xmlns")) {
        throw new IOException("Could not map the xml attribute with the name '" + name + "' at path " + reader.getPath() + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
      }
  
      reader.skipAttributeValue();
    }
   
    // Reading stops when the reader reports neither an element nor text.
    while(true) {
      if(reader.hasElement()) {
        reader.beginElement();
        String tag = reader.nextElementName();
  
        ChildElementBinder<GarvoDexTranslateData> binder = childElementBinders.get(tag);
        if(binder != null) {
           binder.fromXml(reader, config, value);
           // endElement closes the child just handled. Unknown children are skipped whole instead.
           reader.endElement();
        } else {
          if(config.exceptionOnUnreadXml()) {
             throw new IOException("Could not map the xml element with the tag name <" + tag + "> at path '"+ reader.getPath() + "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
          } else {
             reader.skipRemainingElement();
          }
        }
      } else if(reader.hasTextContent()) {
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
  public void toXml(XmlWriter writer, TikXmlConfig config, GarvoDexTranslateData value, String tagName) throws IOException {
   // A null value writes nothing.
   if(value != null) {
    // A null tagName falls back to <GarvoDexData>.
    if(tagName == null) {
      writer.beginElement("GarvoDexData");
    } else {
      writer.beginElement(tagName);
    }
  
    
  
      // GarvoDexTranslateData.Number
      if(value.Number != null) {
        // Number is written first and only when it is non-null.
        writer.beginElement("Number");
        String content = value.Number;
        if(content != null) {
          writer.textContent(content);
        }
        writer.endElement();
      }
     
      // GarvoDexTranslateData.GarvoDexChunks
      writer.beginElement("GarvoDexChunks");
        // The wrapper is opened before this check, so a null or empty list still writes an empty
        // <GarvoDexChunks>. Reading that back leaves the field null.
        if(value.GarvoDexChunks != null) {
  
    for( ChunkTranslate chunk : value.GarvoDexChunks) {
      // Each item is written under the explicit tag "Chunk". A null item is passed on, and the
      // ChunkTranslate adapter writes nothing for it.
      config.getTypeAdapter(ChunkTranslate.class).toXml(writer, config, chunk, "Chunk");
    }
  
  }
  
         writer.endElement();
     
  
      // GarvoDexTranslateData.Wordlist
      writer.beginElement("Wordlist");
        // Like GarvoDexChunks, the <Wordlist> wrapper is always written, even when the list is
        // null.
        if(value.Wordlist != null) {
  
    for( WordTranslate word : value.Wordlist) {
      // Uses the lowercase tag "word", which matches the key the read side looks up.
      config.getTypeAdapter(WordTranslate.class).toXml(writer, config, word, "word");
    }
  
  }
  
         writer.endElement();
     
   // Closes the root opened as GarvoDexData or tagName.
   writer.endElement();
   } 
  }
  
   }
