/*
 * Turns an XML string into one of four model objects with the Simple XML Persister, using one
 * public method per target type. Each method builds its own Persister and reads the string into
 * the class named in that method. The class keeps no state, so calls can come in any order. How
 * elements map onto fields follows how each model class is set up for Simple XML.
 */
package com.garvodex.base.model.utils;

import com.garvodex.base.model.GarvoDexData;
import com.garvodex.base.model.GarvoDexMetaData;
import com.garvodex.base.model.GarvoDexTranslateData;
import com.garvodex.base.model.GarvoDexUpdate;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;

import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Has no fields, so one instance or many behave the same.
 */
public final class Xmls {
    /**
     * Reads the whole string as a GarvoDexData, and a document that fails to parse or map surfaces
     * as a thrown exception. Because Exception itself is in the throws list, callers must catch or
     * declare Exception.
     */
    public final GarvoDexData parseGarvoDexData(String xmlToParse) throws IOException, ClassNotFoundException,
            IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException,
            ParseException, ParserConfigurationException, ConvertException, PersistenceException, NodeException,
            SAXException, XmlPullParserException, Exception {
        // A fresh Persister on each call means nothing read earlier carries over between calls.
        Persister serializer = new Persister();
        return serializer.read(GarvoDexData.class, xmlToParse);
    }

    /**
     * Same steps as parseGarvoDexData, with GarvoDexMetaData as the target class.
     */
    public final GarvoDexMetaData parseGarvoDexMetaData(String xmlToParse) throws IOException, ClassNotFoundException,
            IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException,
            ParseException, ParserConfigurationException, ConvertException, PersistenceException, NodeException,
            SAXException, XmlPullParserException, Exception {
        Persister serializer = new Persister();
        return serializer.read(GarvoDexMetaData.class, xmlToParse);
    }

    /**
     * Same steps as parseGarvoDexData, with GarvoDexTranslateData as the target class.
     */
    public final GarvoDexTranslateData parseGarvoDexTranslateData(String xmlToParse) throws IOException,
            ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException, ParseException, ParserConfigurationException, ConvertException,
            PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
        Persister serializer = new Persister();
        return serializer.read(GarvoDexTranslateData.class, xmlToParse);
    }

    /**
     * Same steps as parseGarvoDexData, with GarvoDexUpdate as the target class.
     */
    public final GarvoDexUpdate parseGarvoDexUpdate(String xmlToParse) throws IOException, ClassNotFoundException,
            IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException,
            ParseException, ParserConfigurationException, ConvertException, PersistenceException, NodeException,
            SAXException, XmlPullParserException, Exception {
        Persister serializer = new Persister();
        return serializer.read(GarvoDexUpdate.class, xmlToParse);
    }
}
