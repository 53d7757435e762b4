/*
 * Holds one chunk as four raw strings, Number, StartTime, EndTime and Transcript, bound to child
 * elements of the same names under <Chunk>. The fields are package-private, so the adapter in this
 * package sets them directly instead of through the setters. All four stay null until they are
 * read or set.
 */
package com.solsanor.model;

import com.tickaroo.tikxml.annotation.PropertyElement;
import com.tickaroo.tikxml.annotation.Xml;

@Xml(name = "Chunk")
public class Chunk {

    @PropertyElement
    String EndTime;
    @PropertyElement
    String Number;
    @PropertyElement
    String StartTime;
    @PropertyElement
    String Transcript;

    public String getEndTime() {
        return EndTime;
    }

    public String getNumber() {
        return Number;
    }

    public String getStartTime() {
        return StartTime;
    }

    public String getTranscript() {
        return Transcript;
    }

    public void setEndTime(String endTime) {
        EndTime = endTime;
    }

    public void setNumber(String number) {
        Number = number;
    }

    public void setStartTime(String startTime) {
        StartTime = startTime;
    }

    public void setTranscript(String transcript) {
        Transcript = transcript;
    }
}
