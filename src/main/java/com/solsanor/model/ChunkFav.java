/*
 * Mutable bean that pairs a chunk string with two ids, id and idChunk, and a Lesson. No field has
 * a default, so each one starts null, and nothing here checks them.
 */
package com.solsanor.model;

import com.garvodex.base.model.Lesson;

public class ChunkFav {
    String chunk;
    String id;
    String idChunk;
    Lesson lesson;

    public String getChunk() {
        return chunk;
    }

    public String getId() {
        return id;
    }

    public String getIdChunk() {
        return idChunk;
    }

    public Lesson getLesson() {
        return lesson;
    }

    public void setChunk(String chunk) {
        this.chunk = chunk;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIdChunk(String idChunk) {
        this.idChunk = idChunk;
    }

    public void setLesson(Lesson lesson) {
        this.lesson = lesson;
    }
}
