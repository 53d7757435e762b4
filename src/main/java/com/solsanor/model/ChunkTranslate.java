/*
 * Holds one chunk's Number and Translation as raw strings. Its element is named <Chunk>, the same
 * as Chunk's, so which class a <Chunk> becomes depends on the adapter the caller picks.
 */
package com.solsanor.model;

import com.tickaroo.tikxml.annotation.PropertyElement;
import com.tickaroo.tikxml.annotation.Xml;

@Xml(name = "Chunk")
public class ChunkTranslate {

    @PropertyElement
    String Number;
    @PropertyElement
    String Translation;

    public String getNumber() {
        return Number;
    }

    public String getTranslation() {
        return Translation;
    }

    public void setNumber(String number) {
        Number = number;
    }

    public void setTranslation(String translation) {
        Translation = translation;
    }
}
