/*
 * Reads and writes GarvoDexData as XML through TikXml. The constructor builds a map from child tag
 * name to binder; fromXml skips or rejects the root's attributes, then hands each child element to
 * its binder, and rejects or skips unknown elements and loose text according to
 * exceptionOnUnreadXml. Category and Number are plain text elements, while GarvoDexChunks and
 * Wordlist are wrapper elements whose inner binders build the lists item by item through the Chunk
 * and Word adapters taken from the config. toXml writes the same layout back under GarvoDexData or
 * a name the caller gives.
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
import java.util.List;
import com.garvodex.base.model.Word;
import java.util.Map;

/**
 * Maps <GarvoDexData> children to fields by exact, case-sensitive tag name. Wordlist items use
 * lower-case "word"; chunk items use "Chunk".
 */
public class GarvoDexData$$TypeAdapter implements TypeAdapter<GarvoDexData>{

    /**
     * Filled once in the constructor and only read afterwards, so one adapter serves any number of
     * documents.
     */
    private Map<String, ChildElementBinder<GarvoDexData>> childElementBinders = new HashMap<>();

    public GarvoDexData$$TypeAdapter() {
        // Attributes on a text element are never mapped: in strict mode any name not starting with
        // xmlns throws, and otherwise the values are skipped.
        childElementBinders.put("Category", new ChildElementBinder<GarvoDexData>() {
            @Override
            public void fromXml(XmlReader reader, TikXmlConfig config, GarvoDexData object) throws IOException {
                String attrName = null;
                while (reader.hasAttribute()) {
                    attrName = reader.nextAttributeName();
                    if(config.exceptionOnUnreadXml() && ! attrName.startsWith("xmlns")) {
                        throw new IOException("Unread attribute '" + attrName + "' at path " + reader.getPath());
                    } else {
                        reader.skipAttributeValue();
                    }
                }
                object.Category = (java.lang.String) reader.nextTextContent();
            }
        });
        childElementBinders.put("Number", new ChildElementBinder<GarvoDexData>() {
            @Override
            public void fromXml(XmlReader reader, TikXmlConfig config, GarvoDexData object) throws IOException {
                String attrName = null;
                while (reader.hasAttribute()) {
                    attrName = reader.nextAttributeName();
                    if(config.exceptionOnUnreadXml() && ! attrName.startsWith("xmlns")) {
                        throw new IOException("Unread attribute '" + attrName + "' at path " + reader.getPath());
                    } else {
                        reader.skipAttributeValue();
                    }
                }
                object.Number = (java.lang.String) reader.nextTextContent();
            }
        });
        // The wrapper binder replaces its map in an instance initializer, so inside GarvoDexChunks
        // only Chunk children have a binder.
        childElementBinders.put("GarvoDexChunks", new NestedChildElementBinder<GarvoDexData>(false){
            {
                childElementBinders = new HashMap<String, ChildElementBinder<GarvoDexData>>();
                childElementBinders.put("Chunk", new ChildElementBinder<GarvoDexData>() {
                    @Override
                    public void fromXml(XmlReader reader, TikXmlConfig config, GarvoDexData object) throws IOException {
                        // The list is created on the first child. An absent or empty wrapper
                        // leaves GarvoDexChunks null, not empty.
                        if (object.GarvoDexChunks == null) {
                            object.GarvoDexChunks = new ArrayList<Chunk>();
                        }
                        // Each Chunk is parsed by the adapter the config returns for Chunk and
                        // appended in document order.
                        object.GarvoDexChunks.add(config.getTypeAdapter(com.solsanor.model.Chunk.class).fromXml(reader, config));
                    }
                });
            }
        });
        childElementBinders.put("Wordlist", new NestedChildElementBinder<GarvoDexData>(false){
            {
                childElementBinders = new HashMap<String, ChildElementBinder<GarvoDexData>>();
                childElementBinders.put("word", new ChildElementBinder<GarvoDexData>() {
                    @Override
                    public void fromXml(XmlReader reader, TikXmlConfig config, GarvoDexData object) throws IOException {
                        // As with chunks, the list is created by the first word child, so an empty
                        // Wordlist wrapper leaves the field null.
                        if (object.Wordlist == null) {
                            object.Wordlist = new ArrayList<Word>();
                        }
                        object.Wordlist.add(config.getTypeAdapter(com.garvodex.base.model.Word.class).fromXml(reader, config));
                    }
                });
            }
        });
    }

    @Override
    public GarvoDexData fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
        GarvoDexData object = new GarvoDexData();
        String attrName = null;

        while (reader.hasAttribute()) {
            attrName = reader.nextAttributeName();
            // xmlns declarations are always let through; any other root attribute throws when
            // exceptionOnUnreadXml is on.
            if(config.exceptionOnUnreadXml() && ! attrName.startsWith("xmlns")) {
                throw new IOException("Could not map the xml attribute with the name '" + attrName + "' at path "+ reader.getPath() +" to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
            } else {
                reader.skipAttributeValue();
            }
        }

        String elementName = null;
        ChildElementBinder<GarvoDexData> binder = null;
        // Loops until the reader has neither a child element nor text left at this level, which is
        // the end of the GarvoDexData element.
        while (true) {
            if (reader.hasElement()) {
                reader.beginElement();
                elementName = reader.nextElementName();
                // A tag with no binder is rejected in strict mode or skipped with its whole
                // subtree otherwise.
                binder = childElementBinders.get(elementName);
                if (binder != null) {
                    binder.fromXml(reader, config, object);
                    // Binders read only the element's content; closing the element is left to this
                    // loop.
                    reader.endElement();
                } else {
                    if (config.exceptionOnUnreadXml()) {
                        throw new IOException("Could not map the xml element with the tag name <" + elementName + "> at path '" + reader.getPath() + "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
                    } else {
                        reader.skipRemainingElement();
                    }
                }
            } else if (reader.hasTextContent()) {
                // Loose text directly under the root throws in strict mode and is skipped
                // otherwise.
                if (config.exceptionOnUnreadXml()) {
                    throw new IOException("Could not map the xml element's text content at path '" + reader.getPath() + " to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
                } else {
                    reader.skipTextContent();
                }
            } else {
                break;
            }
        }
        return object;
    }

    @Override
    public void toXml(XmlWriter writer, TikXmlConfig config, GarvoDexData object, String elementName) throws IOException {
        // A null object writes nothing, not even an empty element.
        if (object == null) {
            return;
        }
        // A caller nesting this type passes its own tag; null falls back to GarvoDexData.
        elementName = elementName == null ? "GarvoDexData" : elementName;
        writer.beginElement(elementName);

        // A null Category or Number is left out entirely, so it reads back as null.
        if(object.Category != null) {
            writer.beginElement("Category");
            String textContent = null;
            textContent = object.Category;
            if(textContent != null) {
                writer.textContent(textContent);
            }
            writer.endElement();
        }


        if(object.Number != null) {
            writer.beginElement("Number");
            String textContent = null;
            textContent = object.Number;
            if(textContent != null) {
                writer.textContent(textContent);
            }
            writer.endElement();
        }
        // The wrapper is always written. An empty or null list writes an empty <GarvoDexChunks/>,
        // which reads back as null because no Chunk child starts the list.
        writer.beginElement("GarvoDexChunks");
        List<Chunk> pGarvoDexChunks = object.GarvoDexChunks;
        if (pGarvoDexChunks != null){
            int sizepGarvoDexChunks = pGarvoDexChunks.size();
            for(int i = 0; i < sizepGarvoDexChunks; i++) {
                Chunk pGarvoDexChunk = pGarvoDexChunks.get(i);
                config.getTypeAdapter(com.solsanor.model.Chunk.class).toXml(writer, config, pGarvoDexChunk, "Chunk");
            }
        }
        writer.endElement();


        // As with chunks, the Wordlist wrapper is always written, and each item goes under the
        // lower-case tag word that the reading side looks up.
        writer.beginElement("Wordlist");
        List<Word> pWordlist = object.Wordlist;
        if (pWordlist != null){
            int sizepWordlist = pWordlist.size();
            for(int i = 0; i < sizepWordlist; i++) {
                Word pWordlist2 = pWordlist.get(i);
                config.getTypeAdapter(com.garvodex.base.model.Word.class).toXml(writer, config, pWordlist2, "word");
            }
        }
        writer.endElement();

        // Closes the root opened above; each beginElement in this method has a matching
        // endElement.
        writer.endElement();
    }
}
