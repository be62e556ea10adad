/*
 * Feeds HTTP-like packets through NetPacket.parsePacket and tag-based bodies through MyXml.
 * parse() encodes text as GBK and returns the parser's code: 0 for a complete packet, 1 when more
 * bytes are needed and 2 for a rejected packet, as the cases below show. Parsed fields are offset
 * and length ranges in the message, read through their str values. A packet built by
 * NetInterface.buildSendSecondLoginPkt is parsed back to check that the builder and the parser
 * agree on the Authorization header.
 */
package com.ralvitec.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;

/** NetPacket, both sides of the protocol, and MyXml, the bodies of its transactions. */
public class ProtocolTest {
    static int parse(NetPacket pkt, String text) throws Exception {
        byte[] msg = text.getBytes("GBK");
        // The packet is passed both as the receiver and as the argument that receives the parsed
        // fields.
        return pkt.parsePacket(msg, msg.length, pkt);
    }

    @Test
    public void parsesARequestWithItsHeadersAndBody() throws Exception {
        NetPacket pkt = new NetPacket();
        // Request line GET MainServer HTTP/1.1, Trans 12 and ContentLength 5 take "hello" as the
        // body and leave "GET" as the start of the next packet.
        assertEquals(0, parse(pkt, "GET MainServer HTTP/1.1\r\nCommand: SQL\r\nTrans: 12\r\nContentType: HTML\r\nContentLength: 5\r\n\r\nhelloGET"));
        assertEquals(0, pkt.packetType);
        assertEquals("MainServer", pkt.request.str);
        assertEquals("SQL", pkt.commandHdr.value.str);
        assertEquals(12, ((NetPacket.PacketTrans) pkt.transHdr.additional).transID);
        assertEquals("hello", new String(pkt.msg, pkt.body.offset, pkt.body.len));
        // what follows ContentLength is the next packet
        assertEquals(pkt.body.offset + 5, pkt.packetEndOffset);
    }

    @Test
    public void parsesAResponseAndItsDigestChallenge() throws Exception {
        NetPacket pkt = new NetPacket();
        // In a response the status code goes to resCode and the reason phrase to request, and the
        // Digest challenge splits into realm, qop and nonce.
        assertEquals(0, parse(pkt, "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"MainServer\", qop=\"auth\", nonce=\"AB12\"\r\n"
                + "Cookie: 3A30\r\nContentType: HTML\r\nContentLength: 0\r\n\r\n"));
        assertEquals(1, pkt.packetType);
        assertEquals("401", pkt.resCode.str);
        assertEquals("Unauthorized", pkt.request.str);
        NetPacket.PacketWwwAuthenticate auth = (NetPacket.PacketWwwAuthenticate) pkt.wwwAuthenticateHdr.additional;
        assertEquals("MainServer", auth.realm.str);
        assertEquals("auth", auth.qop.str);
        assertEquals("AB12", auth.nonce.str);
        assertEquals("3A30", pkt.cookieHdr.value.str);
    }

    @Test
    public void parsesTheAuthorizationThatTheAppSends() throws Exception {
        NetInterface net = new NetInterface();
        NetPacket pkt = new NetPacket();
        // The first request carries the nonce count 00000001, and the builder's own user account
        // must come back as userName.
        assertEquals(0, parse(pkt, net.buildSendSecondLoginPkt("MainServer", "N1", "C1", "R1")));
        NetPacket.PacketAuthrization auth = (NetPacket.PacketAuthrization) pkt.authorizationHdr.additional;
        assertEquals(NetInterface.userAccount, auth.userName.str);
        assertEquals("N1", auth.nonce.str);
        assertEquals("MainServer", auth.uri.str);
        assertEquals("00000001", auth.nc.str);
        assertEquals("C1", auth.cnonce.str);
        assertEquals("R1", auth.response.str);
        assertEquals("LOGIN", pkt.commandHdr.value.str);

        // the nonce count is hex, as from the tenth request on
        pkt = new NetPacket();
        assertEquals(0, parse(pkt, net.buildSendSecondLoginPkt("MainServer", "N1", "C1", "R1").replace("nc=00000001", "nc=0000000a")));
        // The lower-case hex digit is kept as it was sent.
        assertEquals("0000000a", ((NetPacket.PacketAuthrization) pkt.authorizationHdr.additional).nc.str);
    }

    @Test
    public void waitsForMoreBytesOrRejectsBadPackets() throws Exception {
        String head = "HTTP/1.1 200 OK\r\nContentType: HTML\r\n";
        // incomplete: no blank line yet, or a body shorter than ContentLength
        assertEquals(1, parse(new NetPacket(), head));
        assertEquals(1, parse(new NetPacket(), head + "ContentLength: 9\r\n\r\nabc"));
        // a header block never closed within 2048 bytes
        StringBuilder huge = new StringBuilder(head);
        // Lines of six bytes are appended until the text reaches at least 2048 bytes, with no
        // blank line ending the headers.
        while (huge.length() < 2048) {
            huge.append("X: y\r\n");
        }
        assertEquals(2, parse(new NetPacket(), huge.toString()));
        // Headers that end without any ContentLength are rejected rather than waited on.
        assertEquals(2, parse(new NetPacket(), head + "\r\n"));
        // A ContentLength with a non-decimal digit, such as 1a, is rejected.
        assertEquals(2, parse(new NetPacket(), head + "ContentLength: 1a\r\n\r\n"));
        // A non-numeric Trans value is rejected.
        assertEquals(2, parse(new NetPacket(), head + "Trans: x\r\nContentLength: 0\r\n\r\n"));
        // A header with an empty value is rejected.
        assertEquals(2, parse(new NetPacket(), head + "Bad:\r\nContentLength: 0\r\n\r\n"));
        // A two-digit status code is rejected.
        assertEquals(2, parse(new NetPacket(), "HTTP/1.1 20 OK\r\nContentType: HTML\r\nContentLength: 0\r\n\r\n"));
        // An empty reason phrase is rejected.
        assertEquals(2, parse(new NetPacket(), "HTTP/1.1 200 \r\nContentType: HTML\r\nContentLength: 0\r\n\r\n"));
        // A POST request and an HTTP/1.0 request, on the next line, are both rejected.
        assertEquals(2, parse(new NetPacket(), "POST MainServer HTTP/1.1\r\nContentType: HTML\r\nContentLength: 0\r\n\r\n"));
        assertEquals(2, parse(new NetPacket(), "GET MainServer HTTP/1.0\r\nContentType: HTML\r\nContentLength: 0\r\n\r\n"));
        // the challenge's fields in another order
        assertEquals(2, parse(new NetPacket(), "HTTP/1.1 401 No\r\nWWW-Authenticate: Digest qop=\"auth\", realm=\"R\", nonce=\"N\"\r\n"
                + "ContentType: HTML\r\nContentLength: 0\r\n\r\n"));
    }

    @Test
    public void readsNestedElementsAttributesAndGbkText() throws Exception {
        ArrayList<MyXml.MyXmlElement> roots = new ArrayList<MyXml.MyXmlElement>();
        byte[] msg = "<sqlres id=1 kind=menu><line><column>30000</column><column>成绩管理</column><column></column></line></sqlres><PUSHTAG></PUSHTAG>".getBytes("GBK");
        // The two roots are found, attributes are unquoted and separated by spaces, an empty
        // column gives an empty string, and an element with no children has a null childList.
        assertEquals(0, MyXml.parseMyXml(msg, roots));
        assertEquals(2, roots.size());
        MyXml.MyXmlElement root = MyXml.getMyXmlElement(roots, "sqlres");
        assertEquals("1", MyXml.getMyXmlElementAttr(root, "id").value.str);
        assertEquals("menu", MyXml.getMyXmlElementAttr(root, "kind").value.str);
        assertNull(MyXml.getMyXmlElementAttr(root, "name"));
        MyXml.MyXmlElement line = MyXml.getMyXmlElementChild(root, "line");
        assertEquals(3, line.childList.size());
        assertEquals("成绩管理", line.childList.get(1).value.str);
        assertEquals("", line.childList.get(2).value.str);
        assertNull(MyXml.getMyXmlElement(roots, "PUSHTAG").childList);

        ArrayList<MyXml.MyXmlElement> utf = new ArrayList<MyXml.MyXmlElement>();
        // parseMyXmlUtf reads UTF-8 bytes, whereas parseMyXml reads GBK.
        assertEquals(0, MyXml.parseMyXmlUtf("<MyNotice><line><column>通知</column></line></MyNotice>".getBytes("UTF-8"), utf));
        assertEquals("通知", utf.get(0).childList.get(0).childList.get(0).value.str);
        // a top-level name of several bytes a character
        utf.clear();
        assertEquals(0, MyXml.parseMyXmlUtf("<通知>x</通知><a>y</a>".getBytes("UTF-8"), utf));
        // The second root is still found after a multi-byte name, so offsets advance by bytes
        // correctly.
        assertEquals("y", utf.get(1).value.str);
    }

    @Test
    public void rejectsMalformedXml() throws Exception {
        // Text without a tag, an element that is never closed, and an attribute without a value
        // each return 2.
        assertEquals(2, MyXml.parseMyXml("text".getBytes(), new ArrayList<MyXml.MyXmlElement>()));
        assertEquals(2, MyXml.parseMyXml("<a>never closed".getBytes(), new ArrayList<MyXml.MyXmlElement>()));
        assertEquals(2, MyXml.parseMyXml("<a attr>x</a>".getBytes(), new ArrayList<MyXml.MyXmlElement>()));
        MyXml.MyXmlElement root = new MyXml().new MyXmlElement();
        byte[] msg = "<b>x</b> <c>y</c>".getBytes();
        root.value.offset = 0;
        root.value.len = msg.length;
        // parseMyXmlElement parses only the range set in root.value, and this range holds two
        // elements separated by a space, which it rejects with 2.
        assertEquals(2, MyXml.parseMyXmlElement(msg, root));
    }
}
