/*
 * Reads a Chunk element with TikXml and checks that each of its four child elements comes back
 * unchanged as a string, the times included as written in hh:mm:ss.mmm form.
 * exceptionOnUnreadXml(false) lets the reader skip any element the adapter doesn't map instead of
 * failing.
 */
package com.solsanor.model;

import static org.junit.Assert.assertEquals;

import com.tickaroo.tikxml.TikXml;
import okio.Buffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A lesson sentence (chunk) is read from its XML through the committed tikxml adapter. */
@RunWith(RobolectricTestRunner.class)
public class ChunkXmlTest {

    @Test
    public void readsChunkTimesAndTranscript() throws Exception {
        String xml = "<Chunk><Number>3</Number><StartTime>00:00:04.500</StartTime>"
                + "<EndTime>00:00:07.250</EndTime><Transcript>How are you today?</Transcript></Chunk>";
        Chunk chunk = new TikXml.Builder().exceptionOnUnreadXml(false).build()
                .read(new Buffer().writeUtf8(xml), Chunk.class);
        // Number is read as text, so the value is "3", not an int.
        assertEquals("3", chunk.getNumber());
        assertEquals("00:00:04.500", chunk.getStartTime());
        assertEquals("00:00:07.250", chunk.getEndTime());
        assertEquals("How are you today?", chunk.getTranscript());
    }
}
