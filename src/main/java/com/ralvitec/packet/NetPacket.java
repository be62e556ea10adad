/*
 * Splits a byte buffer holding an HTTP-style text message into a first line, "Name: Value" headers
 * and a body, recording each piece as an offset and length into the shared msg array plus a
 * decoded String. parsePacket is the entry point: it finds the blank line, hands the first line to
 * parsePacketFirstLine and the header block to parsePacketHdr, which calls the per-header parsers
 * for Trans, ContentLength, WWW-Authenticate and Authorization and stores their results in each
 * header's additional field. Each parser returns 0 for success and 2 for a malformed message;
 * parsePacket also returns 1 when the buffer does not yet hold the whole message, so a caller can
 * read more bytes and retry. Results go into the NetPacket passed as an argument.
 */
package com.ralvitec.packet;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.PacketString;

import java.util.ArrayList;

public class NetPacket {
	
	/**
	 * Parsed number of a ContentLength header, kept as that header's additional object.
	 */
	public class PacketContentLength {
		public int contentLength = 0;
	}

	/**
	 * Parsed number of a Trans header, kept as that header's additional object.
	 */
	public class PacketTrans {
		public int transID = 0;
	}

	/**
	 * Fields of a Digest WWW-Authenticate value, each a slice of msg taken from between quotes.
	 */
	public class PacketWwwAuthenticate {
		public PacketString realm = new PacketString();
		public PacketString qop = new PacketString();
		public PacketString nonce = new PacketString();
	}
	
	/**
	 * Fields of a Digest Authorization value; nc is the only one read without quotes.
	 */
	public class PacketAuthrization {
		public PacketString userName = new PacketString();	/* username */
		public PacketString realm = new PacketString();
		public PacketString nonce = new PacketString();		/* nonce */
		public PacketString uri = new PacketString();
		public PacketString qop = new PacketString();
		public PacketString nc = new PacketString();
		public PacketString cnonce = new PacketString();
		public PacketString response = new PacketString();
	}
	
	/**
	 * One header line; additional holds the parsed form only for the four header kinds that have
	 * their own parser, otherwise it stays null.
	 */
	public class PacketHdr {

		public PacketHdr() {
			name = new PacketString();
			value = new PacketString();
			additional = null;
		}

		public PacketString name;
		public PacketString value;
		public Object additional;
	}
	
	public int packetType = 0; /* 0: request, 1: response */
	
	/**
	 * For a request this holds the URI, but for a response parsePacketFirstLine stores the reason
	 * phrase here (e.g. "OK").
	 */
	public PacketString request = new PacketString();
	public PacketString resCode = new PacketString();
	
	/**
	 * Each is null when its header is absent; when a name repeats, the later line replaces the
	 * earlier one here, while both stay in headerPacketHdr.
	 */
	public PacketHdr commandHdr = null;
	public PacketHdr clientTypeHdr = null;
	public PacketHdr clientVersionHdr = null;
	public PacketHdr cookieHdr = null;
	public PacketHdr transHdr = null;
	public PacketHdr contentTypeHdr = null;
	public PacketHdr contentLengthHdr = null;
	public PacketHdr wwwAuthenticateHdr = null;
	public PacketHdr authorizationHdr = null;

	/**
	 * Every header line in message order, created on the first header, so it stays null when the
	 * header block is empty.
	 */
	public ArrayList<PacketHdr> headerPacketHdr = null;

	public byte[] msg = null;
	public PacketString body = new PacketString();
	
	/**
	 * After a successful parse, packetHeaderOffset is where the body starts and packetEndOffset is
	 * one past the body's last byte in msg.
	 */
	public int packetHeaderOffset = 0;
	public int packetEndOffset = 0;
	
	/**
	 * Only an all-digit value is accepted, so signs or spaces give 2; parseInt still fails beyond
	 * int range, e.g. "9999999999", which also gives 2. On success the number becomes
	 * contentLengthHdr.additional, which parsePacket requires. contentLengthHdr and msg must
	 * already be set.
	 */
	int parsePacketContentLengthHdr(NetPacket packet) {
	    // check the Content Length
	    for (int  i = 0 ; i < packet.contentLengthHdr.value.len ; i ++) {
	    	if ((packet.msg[packet.contentLengthHdr.value.offset + i] < '0') || (packet.msg[packet.contentLengthHdr.value.offset + i] > '9'))
	    	    {
	    	    	return 2;
	    	    }
	    }
	    PacketContentLength tempContentLength = new PacketContentLength();
	    try {
	    	tempContentLength.contentLength = Integer.parseInt(new String(packet.msg, packet.contentLengthHdr.value.offset, packet.contentLengthHdr.value.len));
	    }
	    catch (NumberFormatException ex) {
	    	return 2;
	    }
	    packet.contentLengthHdr.additional = tempContentLength;
	    return 0;
	}
	
	/**
	 * Same digit check and int parse as the ContentLength parser, leaving the number in
	 * transHdr.additional.
	 */
	public int parsePacketTransHdr(NetPacket packet)
	{
	    // check the Trans ID
	    for (int  i = 0 ; i < packet.transHdr.value.len ; i ++) {
	    	if ((packet.msg[packet.transHdr.value.offset + i] < '0') || (packet.msg[packet.transHdr.value.offset + i] > '9'))
	    	    {
	    	    	return 2;
	    	    }
	    }
		PacketTrans tempTrans = new PacketTrans();
		try {
			tempTrans.transID = Integer.parseInt(new String(packet.msg, packet.transHdr.value.offset, packet.transHdr.value.len));
		}
		catch (NumberFormatException ex) {
			return 2;
		}
		packet.transHdr.additional = tempTrans;
	    return 0;
	}


	/**
	 * Expects Digest realm="…", qop="…", nonce="…" in this fixed order, with spaces allowed only
	 * after "Digest " and after each comma; a missing or reordered field returns 2.
	 */
	public int parsePacketWwwAuthenticateHdr(NetPacket packet) {
		int i = packet.wwwAuthenticateHdr.value.offset;
		int end_i = packet.wwwAuthenticateHdr.value.offset + packet.wwwAuthenticateHdr.value.len;
		PacketWwwAuthenticate wwwAuthenticate = new PacketWwwAuthenticate();
		// additional is attached before any check, so after a 2 return the header still carries a
		// partly filled object.
		packet.wwwAuthenticateHdr.additional = wwwAuthenticate;
		// A 0 from strncmp is taken as a match at i, and the hard-coded skip that follows must
		// equal the literal's length (7 for "Digest ").
		if (CommFuncs.strncmp(packet.msg, "Digest ".getBytes(), i) == 0) {
			i += 7;
		}
		else
		{
			return 2;
		}
		
		while ((i < end_i) && (packet.msg[i] == ' ')) {
			i ++;
		}
		if (CommFuncs.strncmp(packet.msg, "realm=\"".getBytes(), i) == 0) {
			i += 7;
		}
		else
		{
			return 2;
		}
		wwwAuthenticate.realm.offset = i;
		wwwAuthenticate.realm.len = 0;
		// The value runs to the next quote or to end_i; with no closing quote it ends at the
		// header's end and the comma check below fails.
		while ((i < end_i) && (packet.msg[i] != '"')) {
			wwwAuthenticate.realm.len ++;
			i ++;
		}
		wwwAuthenticate.realm.str = new String(packet.msg, wwwAuthenticate.realm.offset, wwwAuthenticate.realm.len);
		// Steps over the closing quote; the comma must follow at once, with no space before it.
		i ++;
		if ((i < end_i) && (packet.msg[i] == ',')) {
			i ++;
		}
		else
		{
			return 2;
		}
		
		while ((i < end_i) && (packet.msg[i] == ' ')) {
			i ++;
		}
		if (CommFuncs.strncmp(packet.msg, "qop=\"".getBytes(), i) == 0) {
			i += 5;
		}
		else
		{
			return 2;
		}
		wwwAuthenticate.qop.offset = i;
		wwwAuthenticate.qop.len = 0;
		while ((i < end_i) && (packet.msg[i] != '"')) {
			wwwAuthenticate.qop.len ++;
			i ++;
		}
		wwwAuthenticate.qop.str = new String(packet.msg, wwwAuthenticate.qop.offset, wwwAuthenticate.qop.len);
		i ++;
		if ((i < end_i) && (packet.msg[i] == ',')) {
			i ++;
		}
		else
		{
			return 2;
		}
		
		while ((i < end_i) && (packet.msg[i] == ' ')) {
			i ++;
		}
		if (CommFuncs.strncmp(packet.msg, "nonce=\"".getBytes(), i) == 0) {
			i += 7;
		}
		else
		{
			return 2;
		}
		wwwAuthenticate.nonce.offset = i;
		wwwAuthenticate.nonce.len = 0;
		while ((i < end_i) && (packet.msg[i] != '"')) {
			wwwAuthenticate.nonce.len ++;
			i ++;
		}
		// nonce is the last field, so nothing after it, not even its closing quote, is checked.
		wwwAuthenticate.nonce.str = new String(packet.msg, wwwAuthenticate.nonce.offset, wwwAuthenticate.nonce.len);
		return 0;
	}


	/**
	 * Same scheme as the WWW-Authenticate parser, for username, realm, nonce, uri, qop, nc, cnonce
	 * and response in that fixed order, with additional attached before parsing. Example: Digest
	 * username="u", realm="r", nonce="n", uri="/", qop="auth", nc=00000001, cnonce="c",
	 * response="x" returns 0.
	 */
	public int parsePacketAuthorizationHdr(NetPacket packet)
	{
		int i = packet.authorizationHdr.value.offset;
		int end_i = packet.authorizationHdr.value.offset + packet.authorizationHdr.value.len;
		PacketAuthrization authrization = new PacketAuthrization();
		packet.authorizationHdr.additional = authrization;
		if (CommFuncs.strncmp(packet.msg, "Digest ".getBytes(), i) == 0) {
			i += 7;
		}
		else
		{
			return 2;
		}
		
		while ((i < end_i) && (packet.msg[i] == ' ')) {
			i ++;
		}
		if (CommFuncs.strncmp(packet.msg, "username=\"".getBytes(), i) == 0) {
			i += 10;
		}
		else
		{
			return 2;
		}
		authrization.userName.offset = i;
		authrization.userName.len = 0;
		while ((i < end_i) && (packet.msg[i] != '"')) {
			authrization.userName.len ++;
			i ++;
		}
		authrization.userName.str = new String(packet.msg, authrization.userName.offset, authrization.userName.len);
		i ++;
		if ((i < end_i) && (packet.msg[i] == ',')) {
			i ++;
		}
		else
		{
			return 2;
		}
		
		while ((i < end_i) && (packet.msg[i] == ' ')) {
			i ++;
		}
		if (CommFuncs.strncmp(packet.msg, "realm=\"".getBytes(), i) == 0) {
			i += 7;
		}
		else
		{
			return 2;
		}
		authrization.realm.offset = i;
		authrization.realm.len = 0;
		while ((i < end_i) && (packet.msg[i] != '"')) {
			authrization.realm.len ++;
			i ++;
		}
		authrization.realm.str = new String(packet.msg, authrization.realm.offset, authrization.realm.len);
		i ++;
		if ((i < end_i) && (packet.msg[i] == ',')) {
			i ++;
		}
		else
		{
			return 2;
		}
		
		while ((i < end_i) && (packet.msg[i] == ' ')) {
			i ++;
		}
		if (CommFuncs.strncmp(packet.msg, "nonce=\"".getBytes(), i) == 0) {
			i += 7;
		}
		else
		{
			return 2;
		}
		authrization.nonce.offset = i;
		authrization.nonce.len = 0;
		while ((i < end_i) && (packet.msg[i] != '"')) {
			authrization.nonce.len ++;
			i ++;
		}
		authrization.nonce.str = new String(packet.msg, authrization.nonce.offset, authrization.nonce.len);
		i ++;
		if ((i < end_i) && (packet.msg[i] == ',')) {
			i ++;
		}
		else
		{
			return 2;
		}
		
		while ((i < end_i) && (packet.msg[i] == ' ')) {
			i ++;
		}
		if (CommFuncs.strncmp(packet.msg, "uri=\"".getBytes(), i) == 0) {
			i += 5;
		}
		else
		{
			return 2;
		}
		authrization.uri.offset = i;
		authrization.uri.len = 0;
		while ((i < end_i) && (packet.msg[i] != '"')) {
			authrization.uri.len ++;
			i ++;
		}
		authrization.uri.str = new String(packet.msg, authrization.uri.offset, authrization.uri.len);
		i ++;
		if ((i < end_i) && (packet.msg[i] == ',')) {
			i ++;
		}
		else
		{
			return 2;
		}
		
		while ((i < end_i) && (packet.msg[i] == ' ')) {
			i ++;
		}
		if (CommFuncs.strncmp(packet.msg, "qop=\"".getBytes(), i) == 0) {
			i += 5;
		}
		else
		{
			return 2;
		}
		authrization.qop.offset = i;
		authrization.qop.len = 0;
		while ((i < end_i) && (packet.msg[i] != '"')) {
			authrization.qop.len ++;
			i ++;
		}
		authrization.qop.str = new String(packet.msg, authrization.qop.offset, authrization.qop.len);
		i ++;
		if ((i < end_i) && (packet.msg[i] == ',')) {
			i ++;
		}
		else
		{
			return 2;
		}
		
		while ((i < end_i) && (packet.msg[i] == ' ')) {
			i ++;
		}
		// The literal has no quote, so only 3 bytes are skipped.
		if (CommFuncs.strncmp(packet.msg, "nc=".getBytes(), i) == 0) {
			i += 3;
		}
		else
		{
			return 2;
		}
		authrization.nc.offset = i;
		authrization.nc.len = 0;
		// nc is unquoted and taken as a run of hex digits; it may be empty when a comma follows
		// directly.
		while ((i < end_i) && (Character.digit(packet.msg[i], 16) >= 0)) {
			authrization.nc.len ++;
			i ++;
		}
		authrization.nc.str = new String(packet.msg, authrization.nc.offset, authrization.nc.len);
		// nc is not quoted, so the next character is already the separator
		if ((i < end_i) && (packet.msg[i] == ',')) {
			i ++;
		}
		else
		{
			return 2;
		}
		
		while ((i < end_i) && (packet.msg[i] == ' ')) {
			i ++;
		}
		if (CommFuncs.strncmp(packet.msg, "cnonce=\"".getBytes(), i) == 0) {
			i += 8;
		}
		else
		{
			return 2;
		}
		authrization.cnonce.offset = i;
		authrization.cnonce.len = 0;
		while ((i < end_i) && (packet.msg[i] != '"')) {
			authrization.cnonce.len ++;
			i ++;
		}
		authrization.cnonce.str = new String(packet.msg, authrization.cnonce.offset, authrization.cnonce.len);
		i ++;
		if ((i < end_i) && (packet.msg[i] == ',')) {
			i ++;
		}
		else
		{
			return 2;
		}
		
		while ((i < end_i) && (packet.msg[i] == ' ')) {
			i ++;
		}
		if (CommFuncs.strncmp(packet.msg, "response=\"".getBytes(), i) == 0) {
			i += 10;
		}
		else
		{
			return 2;
		}
		authrization.response.offset = i;
		authrization.response.len = 0;
		while ((i < end_i) && (packet.msg[i] != '"')) {
			authrization.response.len ++;
			i ++;
		}
		authrization.response.str = new String(packet.msg, authrization.response.offset, authrization.response.len);
		// As with nonce in the WWW-Authenticate parser, whatever follows response is not examined.
		return 0;
	}

	/**
	 * Parses msg[offset, offset+len), the first line without its CRLF. For "GET /a HTTP/1.1" (len
	 * 15) the URI scan stops at the space at 6, giving "/a", and exactly the 8 bytes from 7 must
	 * be HTTP/1.1; anything else falls through to 2. For "HTTP/1.1 200 OK" the code is bytes 9–11
	 * and "OK" goes into request.
	 */
	public int parsePacketFirstLine(int offset, int len, NetPacket packet) {
	    int i = offset;
	    int end = offset + len;
	    // check the first line
	    if (CommFuncs.strncmp(packet.msg, "GET ".getBytes(), i) == 0) {
	    	// "GET <request> HTTP/1.1<CRLF>"
	    	packet.packetType = 0;
	    	i = offset + 4;
	    	packet.request.offset = i;
	    	while ((i < end) && (packet.msg[i] != ' ')) {
	    		// A CR before any space means the line has no version part.
	    		if (packet.msg[i] == '\r') {
	    			return 2;
	    		}
	    		i ++;
	    	}
	    	/*
	    	 ** request.len = length of the request URI
	    	 */
	    	packet.request.len = i - packet.request.offset;
	    	// A double space after GET gives an empty URI, which is rejected.
	    	if (packet.request.len == 0) {
	    		return 2;
	    	}
	    	packet.request.str = new String(packet.msg, packet.request.offset, packet.request.len);
	    	if (end - (i + 1) == 8
	    			&& CommFuncs.strncmp(packet.msg, "HTTP/1.1".getBytes(), i + 1) == 0)
	    	{
	    		return 0;
	    	}
	    }
	    else if (CommFuncs.strncmp(packet.msg, "HTTP/1.1 ".getBytes(), i) == 0) {
	    	packet.packetType = 1;
	    	// "HTTP/1.1 200 OK<CRLF>"
	    	i = offset + 9;
	    	packet.resCode.offset = i;
	    	while ((i < end) && (packet.msg[i] != ' ')) {
	    		// Only digits may precede the space; the length check below then requires exactly
	    		// three.
	    		if ((packet.msg[i] < '0') || (packet.msg[i] > '9')) {
	    			return 2;
	    		}
	    		i ++;
	    	}
	    	packet.resCode.len = i - packet.resCode.offset;
	    	if (packet.resCode.len != 3) {
	    		return 2;
	    	}
	    	packet.resCode.str = new String(packet.msg, packet.resCode.offset, packet.resCode.len);
	    	// A reason phrase is required: "HTTP/1.1 200" and "HTTP/1.1 200 " both return 2.
	    	if (end <= (i + 1)) {
	    		return 2;
	    	}
	    	packet.request.offset = i + 1;
	    	packet.request.len = end - (i + 1);
	    	packet.request.str = new String(packet.msg, packet.request.offset, packet.request.len);
	    	return 0;
	    }
	    return 2;
	}

	/**
	 * Walks lines in msg[offset, offset+len); the last line's CRLF is the start of the blank-line
	 * marker, so the loop ends just past it. Each line is appended to headerPacketHdr and, for
	 * names matched exactly and case-sensitively, linked to its field; the first failing
	 * sub-parser aborts with its code, leaving earlier headers recorded.
	 */
	public int  parsePacketHdr(int offset, int len, NetPacket packet) {
	    int i, j, end, result, ret;
	    end = offset + len;
	    i = offset;
	    PacketHdr tempHdr;
	    while (i < end) {
	    	// Both searches start at the current line but do not stop at it; a line without ": "
	    	// makes j land past result, which the empty-value check below rejects.
	    	j = CommFuncs.strstr(packet.msg, ": ".getBytes(), i);
	    	result = CommFuncs.strstr(packet.msg, "\r\n".getBytes(), i);
	    	/*
	    	 ** Header: Value<CRLF>
	    	 */
	    	if ((j < 0) || (result < 0)) {
	    		return 2;
	    	}
			/*
			 ** : Value<CRLF> (empty header name)
			 */
	    	if (j == i) {
	    		return 2;
	    	}
			/*
			 ** Header: <CRLF>
			 */
	    	if ((j + 2) >= result) {
	    		// Catches both an empty value and a separator found only after this line's CRLF.
	    		return 2;
	    	}

	    	/*
	    	 ** Build the Header
	    	 */
	    	tempHdr = new PacketHdr();
	    	tempHdr.name.offset = i;
	    	tempHdr.name.len = j - i;
	    	tempHdr.name.str = new String(packet.msg, tempHdr.name.offset, tempHdr.name.len);
	    	i = j + 2;
	    	/*
	    	 ** Get the value of Header
	    	 */
	    	tempHdr.value.offset = i;
	    	tempHdr.value.len = result - i;
	    	tempHdr.value.str = new String(packet.msg, tempHdr.value.offset, tempHdr.value.len);
	    	if (packet.headerPacketHdr == null) {
	    		packet.headerPacketHdr = new ArrayList<PacketHdr>();
	    	}
	    	packet.headerPacketHdr.add(tempHdr);
	    	if (tempHdr.name.str.equals("ClientType")) {
	    		packet.clientTypeHdr = tempHdr;
	    	}
	    	else if (tempHdr.name.str.equals("Command")) {
	    		packet.commandHdr = tempHdr;
	    	}
	    	else if (tempHdr.name.str.equals("ClientVersion")) {
	    		packet.clientVersionHdr = tempHdr;
	    	}
	    	else if (tempHdr.name.str.equals("Cookie")) {
	    		packet.cookieHdr = tempHdr;
	    	}
	    	else if (tempHdr.name.str.equals("Trans")) {
	    		packet.transHdr = tempHdr;
	    		// The field is set before the call because the sub-parsers read the header through
	    		// the packet, not through tempHdr.
	    		ret = parsePacketTransHdr(packet);
	    		if (ret != 0) {
	    			return ret;
	    		}
	    	}
	    	else if (tempHdr.name.str.equals("ContentType")) {
	    		packet.contentTypeHdr = tempHdr;
	    	}
	    	else if (tempHdr.name.str.equals("ContentLength")) {
	    		packet.contentLengthHdr = tempHdr;
	    		ret = parsePacketContentLengthHdr(packet);
	    		if (ret != 0) {
	    			return ret;
	    		}
	    	}
	    	else if (tempHdr.name.str.equals("WWW-Authenticate")) {
	    		packet.wwwAuthenticateHdr = tempHdr;
	    		ret = parsePacketWwwAuthenticateHdr(packet);
	    		if (ret != 0) {
	    			return ret;
	    		}
	    	}
	    	else if (tempHdr.name.str.equals("Authorization")) {
	    		packet.authorizationHdr = tempHdr;
	    		ret = parsePacketAuthorizationHdr(packet);
	    		if (ret != 0) {
	    			return ret;
	    		}
	    	}
	    	/*
	    	 ** Go to the next header
	    	 */
	    	i = result + 2;
	    }
	    return 0;
	}

	/**
	 * Returns 0 when msg holds a whole message, 1 when more bytes are needed, 2 when it is
	 * malformed. packet.msg keeps msg by reference and every slice points into it.
	 */
	public int parsePacket(byte[] msg, int msgLen, NetPacket packet)
	{
	    int i, len, result;
	    packet.msg = msg;
	    packet.packetEndOffset = msgLen;
		  /*
		   ** Get the unique "\r\n\r\n"
		   */
	    i = CommFuncs.strstr(packet.msg, "\r\n\r\n".getBytes(), 0);
	    // A marker at 0 counts as missing. Without one, buffers under 2048 bytes are taken as
	    // incomplete (1) and larger ones as invalid (2), which caps how long a caller waits for
	    // the header end.
	    if ((i <= 0) || (i >= msgLen)) {
	    	if (msgLen >= 2048) {
	    		System.out.println("ERROR: parsePacket() invalid packet\n");
	    		return 2;
	    	}
	    	else {
	    		return 1;
	    	}
	    }
		/*
		 ** Get the first line of Packet
		 */
	    len = CommFuncs.strstr(packet.msg, "\r\n".getBytes(), 0);
	    // The first CRLF lies at or before the marker, so len is the first line's length.
	    result = parsePacketFirstLine(0, len, packet);
	    if(result != 0) {
	    	return result;
	    }
		/*
		 ** Get the Header of Packet
		 */
	    result = parsePacketHdr(len + 2, i - (len + 2), packet);
	    if (result != 0) {
	    	return result;
	    }
		/*
		 ** Get the Body of Packet
		 */
	    packet.body.offset = i + 4;
	    // Example: msgLen 120 with the marker at 96 gives a body at 100 of 20 bytes.
	    packet.body.len = msgLen - (i + 4);
	    packet.packetHeaderOffset = packet.body.offset;
	    packet.packetEndOffset = packet.packetHeaderOffset + packet.body.len;
	    // Both headers are required for every message, request or response alike.
	    if ((packet.contentTypeHdr == null) || (packet.contentLengthHdr == null) || (packet.contentLengthHdr.additional == null)) {
	      	/*
	       	 ** Packet without ContentType/ContentLength is not accepted
	       	 */
	    	return 2;
	    }
	    // The declared length exceeds what has arrived, so the caller should wait for more bytes.
	    if (((PacketContentLength)packet.contentLengthHdr.additional).contentLength > packet.body.len) {
	    	return 1;
	    }
	    // Continuing the example, ContentLength 15 cuts body.len to 15 and packetEndOffset to 115.
	    if (((PacketContentLength)packet.contentLengthHdr.additional).contentLength < packet.body.len) {
	    	// Bytes beyond ContentLength are left outside this packet.
	    	packet.body.len = ((PacketContentLength)packet.contentLengthHdr.additional).contentLength;
	    	packet.packetEndOffset = packet.packetHeaderOffset + packet.body.len;
	    }
	    return 0;
	}

}
