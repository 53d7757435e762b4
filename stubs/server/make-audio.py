#!/usr/bin/env python3
"""Makes the lesson audio of the API and content server stand-in: each chunk's Transcript spoken by
espeak-ng (apt-get install espeak-ng) and fitted to its StartTime..EndTime, as lessons/<n>/audio.wav."""
import glob
import os
import subprocess
import tempfile
import wave
import xml.etree.ElementTree as ET

RATE = 8000  # 8 kHz, 8-bit unsigned PCM: small files that Android's player reads


def ms(t):
    h, m, rest = t.split(":")
    s, milli = rest.split(",")
    return ((int(h) * 60 + int(m)) * 60 + int(s)) * 1000 + int(milli)


for lesson in sorted(glob.glob(os.path.join(os.path.dirname(__file__) or ".", "data/lessons/*/lesson.xml"))):
    frames = b""
    for chunk in ET.parse(lesson).getroot().iter("Chunk"):
        start, end = ms(chunk.findtext("StartTime")), ms(chunk.findtext("EndTime"))
        with tempfile.NamedTemporaryFile(suffix=".wav") as tmp:
            subprocess.run(["espeak-ng", "-s", "150", "-w", tmp.name, chunk.findtext("Transcript")], check=True)
            with wave.open(tmp.name) as w:
                speech = w.readframes(w.getnframes())
                rate = w.getframerate()
        if rate != RATE:
            step = rate / RATE
            speech = b"".join(speech[int(i * step) * 2:int(i * step) * 2 + 2] for i in range(int(len(speech) / 2 / step)))
        frames = frames.ljust(start * RATE // 1000 * 2, b"\0")
        frames += speech[:(end - start) * RATE // 1000 * 2]
        frames = frames.ljust(end * RATE // 1000 * 2, b"\0")
    samples = memoryview(frames).cast("h")
    out = os.path.join(os.path.dirname(lesson), "audio.wav")
    with wave.open(out, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(RATE)
        w.writeframes(bytes((v >> 8) + 128 for v in samples))
    print(out, len(samples) / RATE, "s")
