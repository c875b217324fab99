/*
 * Stand-in for the video platform's client SDK: the framing shared by the SDK replacement and the
 * platform stand-in. Each message is [byte kind][int number][int length][length bytes].
 */
package com.melraro.channel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public final class Wire {
    // control connection
    public static final int REQUEST = 1;
    public static final int NOTIFY = 2;
    public static final int ANSWER = 3;
    public static final int VIDEO = 4;
    public static final int VIDEO_END = 5;
    // data connection: frame types 0 (empty), 1 video, 2 audio, 4 GPS, then these
    public static final int TOKEN = 8;
    public static final int STATUS = 9;
    public static final int END = 127;

    public static final class Msg {
        public final int kind;
        public final int number;
        public final byte[] data;

        public Msg(int kind, int number, byte[] data) {
            this.kind = kind;
            this.number = number;
            this.data = data;
        }
    }

    private Wire() {
    }

    public static void write(DataOutputStream out, int kind, int number, byte[] data, int offset, int length)
            throws IOException {
        synchronized (out) {
            out.writeByte(kind);
            out.writeInt(number);
            out.writeInt(length);
            out.write(data, offset, length);
            out.flush();
        }
    }

    public static void write(DataOutputStream out, int kind, int number, byte[] data) throws IOException {
        write(out, kind, number, data, 0, data.length);
    }

    public static Msg read(DataInputStream in) throws IOException {
        int kind = in.readByte();
        int number = in.readInt();
        int length = in.readInt();
        if (length < 0 || length > 16 * 1024 * 1024) {
            throw new IOException("bad length " + length);
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return new Msg(kind, number, data);
    }

    public static Element newElement(String name) throws ParserConfigurationException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element e = doc.createElement(name);
        doc.appendChild(e);
        return e;
    }

    public static Element parse(byte[] xml) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml)).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes an element with its attributes and child elements (no text).
     */
    public static byte[] toBytes(Element e) {
        StringBuilder sb = new StringBuilder();
        append(sb, e);
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void append(StringBuilder sb, Element e) {
        sb.append('<').append(e.getTagName());
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            sb.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue())).append('"');
        }
        sb.append('>');
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                append(sb, (Element) n);
            }
        }
        sb.append("</").append(e.getTagName()).append('>');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
