package com.solsanor.model;

import com.tickaroo.tikxml.annotation.Element;
import com.tickaroo.tikxml.annotation.Path;
import com.tickaroo.tikxml.annotation.PropertyElement;
import com.tickaroo.tikxml.annotation.Xml;

import java.util.List;
import com.garvodex.base.model.WordTranslate;

/**
 * The root tag is <GarvoDexData>, not the class name, for both reading and writing.
 */
@Xml(name = "GarvoDexData")
public class GarvoDexTranslateData {

    /**
     * Items sit inside an <GarvoDexChunks> wrapper. The list stays null when no <Chunk> child is
     * read.
     */
    @Element
    @Path("GarvoDexChunks")
    List<ChunkTranslate> GarvoDexChunks;
    /**
     * Fields are package-private so the adapter in this package can set them directly.
     */
    @PropertyElement
    String Number;
    @Element
    @Path("Wordlist")
    List<WordTranslate> Wordlist;

    public List<ChunkTranslate> getGarvoDexChunks() {
        return GarvoDexChunks;
    }

    public String getNumber() {
        return Number;
    }

    public List<WordTranslate> getWordlist() {
        return Wordlist;
    }

    public void setGarvoDexChunks(List<ChunkTranslate> garvoDexChunks) {
        GarvoDexChunks = garvoDexChunks;
    }

    public void setNumber(String number) {
        Number = number;
    }

    public void setWordlist(List<WordTranslate> wordlist) {
        Wordlist = wordlist;
    }
}
