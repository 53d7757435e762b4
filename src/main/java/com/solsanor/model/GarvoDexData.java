package com.solsanor.model;

import com.tickaroo.tikxml.annotation.Element;
import com.tickaroo.tikxml.annotation.Path;
import com.tickaroo.tikxml.annotation.PropertyElement;
import com.tickaroo.tikxml.annotation.Xml;

import java.util.List;
import com.garvodex.base.model.Word;

/**
 * Root of the TikXml binding. GarvoDexData$$TypeAdapter reads and writes these fields directly, so
 * renaming a field or tag needs matching changes there.
 */
@Xml(name = "GarvoDexData")
public class GarvoDexData {

    public String getCategory() {
        return Category;
    }
    public void setCategory(String category) {
        Category = category;
    }
    public String getNumber() {
        return Number;
    }
    public void setNumber(String number) {
        Number = number;
    }
    public List<Chunk> getGarvoDexChunks() {
        return GarvoDexChunks;
    }
    public void setGarvoDexChunks(List<Chunk> garvoDexChunks) {
        GarvoDexChunks = garvoDexChunks;
    }
    public List<Word> getWordlist() {
        return Wordlist;
    }
    public void setWordlist(List<Word> wordlist) {
        Wordlist = wordlist;
    }

    @PropertyElement String Category; // will be mapped from an outer xml element to a java field

    @PropertyElement String Number;

    /**
     * Chunk items sit inside an GarvoDexChunks wrapper element.
     */
    @Element
    @Path("GarvoDexChunks")
    List<Chunk> GarvoDexChunks;

    @Element
    @Path("Wordlist")
    List<Word> Wordlist;
}
