/*
 * Runs a background thread that connects to the server, logs in through a two-step digest exchange
 * over an HTTP-like text protocol, then sends queued transactions and parses replies until the
 * service stops. run() drives everything. An outer loop waits until login is allowed, resolves the
 * server name, connects and sends the first login request. An inner loop then alternates between
 * sending queued transactions and reading into the receive buffer. While netState is below 2,
 * received bytes go to processUserLogin; after that they go to processUserTransaction. A nonzero
 * result from either drops the socket and returns to the outer loop. Session state lives in static
 * fields, so all instances share it; the socket, streams and buffer belong to the instance.
 */
package com.ralvitec.packet;

import android.os.Handler;

import com.example.thinkpad.jlhsapp.NotificationExtend;
import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.common.MainService;
import com.ralvitec.common.MyHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Random;

public class NetInterface extends Thread {
    public static String serverDomain = "server.example";
    /**
     * Replaced on every successful name lookup in getServerIPWithDomain, so this value is used
     * only until the first lookup succeeds.
     */
    public static String serverIP= "192.168.31.5";
    public static int serverPort= 18080;
    public static Handler messageHandler = null;

    public static String clientType = "Android";
    public static String clientVersion = "1.03";

    public static int isThreadRunning = 0;           // 线程是否在运行状态
    public static int netState = 0;    //0: 线程未运行, 1: 未登录, 2: 已登录
    /**
     * run sets this to 1 when the server closes the stream, and the outer loop then idles; nothing
     * in this class sets it back to 0.
     */
    public static int offlineState = 0; //0: 正常在线, 1: 连接断开后的脱机状态
    /**
     * Holds the cookie header value of the successful login reply as hex text, which
     * caculateUserInfo decodes into the user fields.
     */
    public static String cookie = "";
    /**
     * Counts 401 replies within one connection; run resets it before each connect, so only the
     * first challenge is answered.
     */
    public static int loginTimes = 0;
    /**
     * Raised on each rejected login; at 3 or more the outer loop stops connecting. Reset only at
     * thread start and after a successful login.
     */
    public static int pwdErrTimes = 0;
    /**
     * Deadline checked when a read times out: each 10 s socket timeout before this moment is
     * ignored. The deadline is pushed forward on every send and receive.
     */
    public static long expiredTime = 0;
    /**
     * Login phase tolerates 30000 ms of silence, about three 10 s read timeouts; the transaction
     * phase tolerates 300000 ms.
     */
    public static long NETLOGINTIMEOUT = 30000;    //30s
    public static long NETTRANSTIMEOUT = 300000;  //5分钟

    public static long userID;
    public static String userAccount = "";
    public static String userPwd = "";
    public static String userName = "";
    public static String certificate = "";
    public static String userPhone = "";
    public static int userType = 0;
    public static int sex = 0;
    public static long parentUserID = 0;
    public static long childUserID = 0;
    /**
     * Checked at the top of each inner-loop pass; a positive value closes the connection and is
     * reset to 0, so the outer loop logs in again.
     */
    public static int reloginState = 0;       //>0:需要重新登录，0:正常状态
    public static int errMsgCode = 0;        //错误消息ID：0:无错误消息，1:数据包解析失败, 4:数据传输错误, 5:服务器返回410, 101:帐号或密码错误

    public Socket sock = null;
    public OutputStream outStr = null;
    public InputStream inStr = null;
    public String sendBuf = null;
    public byte[] sendBytes = null;
    /**
     * Receive buffer. recvLen is its current capacity, and offset is how many bytes at its start
     * are filled but not yet consumed.
     */
    public byte[] recvBytes = new byte[65536];
    public int recvLen = 65536;
    public int offset = 0;

    /**
     * Returns 0 and stores the resolved address in serverIP, or -1 if the name cannot be resolved,
     * leaving serverIP unchanged.
     */
    public int getServerIPWithDomain() {
        int ret = -1;
        try
        {
            InetAddress myServer = InetAddress.getByName(serverDomain);
            serverIP = myServer.getHostAddress();
            ret = 0;
        } catch (UnknownHostException e1){
            ret = -1;
        }
        return ret;
    }

    /**
     * First login request, without credentials; processUserLogin answers the server's 401
     * challenge with buildSendSecondLoginPkt.
     */
    public String buildSendLoginPkt() {
        StringBuilder sendStr = new StringBuilder(1024);
        sendStr.append("GET MainServer HTTP/1.1\r\n");
        sendStr.append("ClientType: " + clientType + "\r\n");
        sendStr.append("ClientVersion: " + clientVersion + "\r\n");
        sendStr.append("Command: LOGIN\r\n");
        sendStr.append("ContentType: HTML\r\n");
        sendStr.append("ContentLength: 0\r\n");
        sendStr.append("\r\n");

        return sendStr.toString();
    }

    /**
     * Adds a Digest Authorization header to the login request. nc is fixed at 00000001, the same
     * count processUserLogin puts into the hashed string.
     */
    public String buildSendSecondLoginPkt(String realm, String nonce, String cnonce, String response) {
        StringBuilder sendStr = new StringBuilder(1024);
        sendStr.append("GET MainServer HTTP/1.1\r\n");
        sendStr.append("ClientType: " + clientType + "\r\n");
        sendStr.append("ClientVersion: " + clientVersion + "\r\n");
        sendStr.append("Command: LOGIN\r\n");
        sendStr.append("Authorization: Digest username=\"" + userAccount + "\"," + "realm=\"" + realm
                + "\",nonce=\"" + nonce + "\",uri=\"MainServer\",qop=\"auth\",nc=00000001,cnonce=\"" + cnonce
                + "\"," + "response=\"" + response + "\"" + "\r\n");
        sendStr.append("ContentType: HTML\r\n");
        sendStr.append("ContentLength: 0\r\n");
        sendStr.append("\r\n");

        return sendStr.toString();
    }

    /**
     * Ignores its arguments and decodes the static cookie instead: the hex text becomes bytes, is
     * converted from GBK to a UTF-8 string, and is split on ':'.
     */
    public void caculateUserInfo(byte[] buf, int offset, int len){
        byte[]  hex = CommFuncs.hex2byte(cookie.getBytes());
        String str = CommFuncs.gbkToUtf8(hex, 0, hex.length);
        String[] user = str.split(":");
        // Only a cookie with exactly 12 colon-separated fields is used; fields 1 to 9 fill the
        // user data. A non-numeric ID field throws NumberFormatException, which run's inner catch
        // reports as a system error.
        if(user.length == 12) {
            userID = Long.parseLong(user[1]);
            userAccount = user[2];
            userName = user[3];
            userType = Integer.parseInt(user[4]);
            certificate = user[5];
            userPhone = user[6];
            sex = Integer.parseInt(user[7]);
            parentUserID = Long.parseLong(user[8]);
            childUserID = Long.parseLong(user[9]);
        }
    }

    /**
     * Parses one reply from the start of buffer after login. Returns 0 to keep reading, or -1 to
     * make run close the connection. Complete packets are handed to Transaction, and leftover
     * bytes are handled recursively.
     */
    public int processUserTransaction(byte[] buffer, int recvBytesLen){
        int retCode;
        int ret = 0;
        NetPacket pkt = new NetPacket();

        retCode = pkt.parsePacket(buffer, recvBytesLen, pkt);
        // Each failed check below is handled the same way: it sets errMsgCode 1, posts it through
        // MyHandler and returns -1. A parse result of 1 is the only non-error case that ends
        // early.
        if(retCode < 0) {
            errMsgCode = 1;
            MyHandler.sendMessage(errMsgCode);
            ret = -1;
        }else if(retCode == 1){
            // 数据包不完整且缓冲区已满，扩大接收缓冲区
            if(recvBytesLen == recvLen){
                // Grows capacity by 64 KiB only when the read filled the whole buffer, e.g. 65536
                // becomes 131072. offset is left alone, so the next read appends after the data
                // already held.
                recvBytes = CommFuncs.realloc(buffer, recvLen + 65536);
                recvLen += 65536;
            }
            ret = 0;
        }else if(retCode == 2) {
            errMsgCode = 1;
            MyHandler.sendMessage(errMsgCode);
            ret = -1;
        }else if(pkt.packetType != 1){
            errMsgCode = 1;
            MyHandler.sendMessage(errMsgCode);
            ret = -1;
        }else if(pkt.resCode.len != 3) {
            errMsgCode = 1;
            MyHandler.sendMessage(errMsgCode);
            ret = -1;
        }else if(pkt.contentTypeHdr == null) {
            errMsgCode = 1;
            MyHandler.sendMessage(errMsgCode);
            ret = -1;
        }else if(pkt.contentLengthHdr == null || pkt.contentLengthHdr.additional == null) {
            errMsgCode = 1;
            MyHandler.sendMessage(errMsgCode);
            ret = -1;
        }else if(pkt.commandHdr == null) {
            errMsgCode = 1;
            MyHandler.sendMessage(errMsgCode);
            ret = -1;
        }else if(pkt.transHdr == null || pkt.transHdr.additional == null){
            errMsgCode = 1;
            MyHandler.sendMessage(errMsgCode);
            ret = -1;
        }else {
            // The transaction ID from the header selects a pending Transaction; a reply whose ID
            // matches none is dropped, but its bytes are still consumed.
            NetPacket.PacketTrans pktTrans = (NetPacket.PacketTrans)pkt.transHdr.additional;
            Transaction trans = Transaction.getTransaction(pktTrans.transID);
            if(trans != null){
                Transaction.processNetTransaction(pkt);
            }

            // 缓冲区中还有后续数据包时，移到开头继续处理
            if(recvBytesLen > pkt.packetEndOffset){
                // Shifts the bytes after this packet to the front and sets offset to their length.
                // Example: 100 bytes received with the packet ending at 60 leaves 40 bytes at the
                // start and offset 40.
                CommFuncs.memmove(buffer, pkt.packetEndOffset, recvBytesLen - pkt.packetEndOffset);
                offset = recvBytesLen - pkt.packetEndOffset;
                // The recursion consumes every complete packet in the buffer; when the remainder
                // is incomplete it returns 0 with offset at the remainder's length.
                ret = processUserTransaction(buffer, offset);
            }else {
                // Once everything is consumed, a grown buffer is swapped for a fresh 64 KiB one,
                // so capacity only stays large while a big packet is pending.
                if(recvLen > 65536){
                    recvBytes = new byte[65536];
                    offset = 0;
                    recvLen = 65536;
                }else {
                    offset = 0;
                }
            }

        }

        return ret;
    }

    /**
     * Handles login replies by status code. 200 completes the session, 401 is answered once with
     * digest credentials, 500 resends the last packet, and 410 or anything else fails. Returns 0
     * to keep reading, -1 to make run close the socket.
     */
    public int processUserLogin(byte[] buffer, int recvBytesLen){
        int retCode;
        int ret = 0;
        NetPacket pkt = new NetPacket();

        retCode = pkt.parsePacket(buffer, recvBytesLen, pkt);
        if(retCode < 0) {
            errMsgCode = 1;
            MyHandler.sendMessage(errMsgCode);
            ret = -1;
        }else if(retCode == 1){
            ret = 0;
        }else if(retCode == 2) {
            errMsgCode = 1;
            MyHandler.sendMessage(errMsgCode);
            ret = -1;
        }else if(pkt.packetType != 1){
            errMsgCode = 1;
            MyHandler.sendMessage(errMsgCode);
            ret = -1;
        }else if(pkt.resCode.len != 3) {
            errMsgCode = 1;
            MyHandler.sendMessage(errMsgCode);
            ret = -1;
        }else if(pkt.contentTypeHdr == null) {
            errMsgCode = 1;
            MyHandler.sendMessage(errMsgCode);
            ret = -1;
        }else if(pkt.contentLengthHdr == null || pkt.contentLengthHdr.additional == null) {
            errMsgCode = 1;
            MyHandler.sendMessage(errMsgCode);
            ret = -1;
        }else if(pkt.resCode.str.equals("200")){
            if (null == pkt.cookieHdr) {
                errMsgCode = 1;
                MyHandler.sendMessage(errMsgCode);
                ret = -1;
            } else {
                // The cookie must be stored before caculateUserInfo runs, because that method
                // reads the static cookie rather than its buffer arguments.
                cookie = new String(buffer, pkt.cookieHdr.value.offset, pkt.cookieHdr.value.len);
                netState = 2;
                expiredTime = System.currentTimeMillis() + NETTRANSTIMEOUT;
                caculateUserInfo(buffer, pkt.cookieHdr.value.offset, pkt.cookieHdr.value.len);
                // Clearing offset discards any bytes that followed the login reply in the buffer.
                offset = 0;
                // Queues three transactions; run sends them at the start of its next inner-loop
                // pass, now that netState is 2.
                Transaction.buildFirstLoginTransaction();
                Transaction.buildGetHomenewsTransaction();
                Transaction.buildGetHomenoticeTransaction();
                pwdErrTimes = 0;
                MyHandler.sendMessage(MyMessage.MY_MESSAGE_LOGINOK);
            }
        }else if(pkt.resCode.str.equals("401")){
            loginTimes++;
            // loginTimes reaches 1 on the first challenge, so it is answered; a second 401 on the
            // same connection makes loginTimes 2 and counts as a password error.
            if(loginTimes < 2){
                if (null == pkt.wwwAuthenticateHdr || null == pkt.wwwAuthenticateHdr.additional) {
                    errMsgCode = 1;
                    MyHandler.sendMessage(errMsgCode);
                    ret = -1;
                } else {
                    String cnonce = "";
                    Random rd = new SecureRandom();
                    // Builds the client nonce from four random ints, each formatted as 8 hex
                    // digits and uppercased, giving 32 characters.
                    for (int i = 0; i < 4; i++) {
                        cnonce += String.format("%08x", Math.abs(rd.nextInt())).toUpperCase();
                    }
                    NetPacket.PacketWwwAuthenticate authentication = (NetPacket.PacketWwwAuthenticate) pkt.wwwAuthenticateHdr.additional;

                    StringBuilder ha1 = new StringBuilder(128);
                    ha1.append(userAccount + ":" + authentication.realm.str + ":" + userPwd);
                    StringBuilder ha2 = new StringBuilder(128);
                    ha2.append(ha1.toString() + authentication.nonce.str + ":" + "00000001" + ":" + cnonce + ":" + authentication.qop.str);

                    StringBuilder digest = new StringBuilder(128);
                    digest.append(ha2.toString() + "GET:" + "MainServer");

                    byte result[] = CommFuncs.md5Encrypt(digest.toString().getBytes());
                    String Digest = CommFuncs.byte2hex(result);

                    // The new packet also replaces sendBytes, so a later 500 reply resends this
                    // authorized request instead of the first one.
                    sendBuf = buildSendSecondLoginPkt(authentication.realm.str, authentication.nonce.str, cnonce, Digest);
                    sendBytes = sendBuf.getBytes();
                    try {
                        outStr.write(sendBytes, 0, sendBytes.length);
                        outStr.flush();
                    } catch (IOException e) {
                        errMsgCode = 4;
                        MyHandler.sendMessage(errMsgCode);
                        e.printStackTrace();
                        return -1;
                    }
                    offset = 0;
                }
            }else {
                // A rejected password posts no message here; run posts MY_MESSAGE_PWDERROR once
                // pwdErrTimes reaches 3.
                errMsgCode = 101;
                ret = -1;
                pwdErrTimes++;
            }
        }else if(pkt.resCode.str.equals("500")){
            try {
                // Resends whatever sendBytes last held, then waits for the next reply with an
                // empty buffer.
                outStr.write(sendBytes, 0, sendBytes.length);
                outStr.flush();
            } catch (IOException e) {
                errMsgCode = 4;
                MyHandler.sendMessage(errMsgCode);
                e.printStackTrace();
                return -1;
            }
            offset = 0;
        }else if(pkt.resCode.str.equals("410")) {
            // Code 5 makes run stop the thread for good instead of reconnecting.
            errMsgCode = 5;
            MyHandler.sendMessage(errMsgCode);
            ret = -1;
        }else{
            errMsgCode = 1;
            MyHandler.sendMessage(errMsgCode);
            ret = -1;
        }

        return ret;
    }

    /**
     * Counts itself in MainService while active and leaves netState at 0 and isThreadRunning at 0
     * when it exits. Exits either when serviceRunning is no longer 1 or when the server answers a
     * login with 410.
     */
    public void run() {
        int readlen;
        int processRet;

        isThreadRunning = 1;
        netState = 1;
        pwdErrTimes = 0;
        MainService.atomicIncThreads();

        while(MainService.serviceRunning == 1) {
            isThreadRunning = 1;
            offset = 0;
            // Fresh per connection: a new login starts with an empty buffer and a new 401
            // allowance.
            loginTimes = 0;

            try{
                // These four gates each sleep one second and retry without connecting: too many
                // password errors, missing credentials, the offline state, and the app not in the
                // foreground.
                if(pwdErrTimes >= 3){
                    netState = 1;
                    Thread.sleep(1000);
                    continue;
                }

                if(userAccount == null || userAccount.length() == 0 || userPwd == null || userPwd.length() == 0){
                    netState = 1;
                    Thread.sleep(1000);
                    continue;
                }

                if(offlineState == 1){
                    netState = 1;
                    Thread.sleep(1000);
                    continue;
                }

                if(JlhsApp.atomicGetForeground() == false){
                    netState = 1;
                    Thread.sleep(1000);
                    continue;
                }

                // Resolves the name again before every connect; a failure reports a network
                // timeout and retries after one second.
                processRet = getServerIPWithDomain();
                if(processRet != 0) {
                    netState = 1;
                    MyHandler.sendMessage(MyMessage.MY_MESSAGE_NETTIMEOUT);
                    Thread.sleep(1000);
                    continue;
                }

                sock = new Socket();
                // Reads block for at most 10 s and then throw SocketTimeoutException, which the
                // inner catch checks against expiredTime. The separate 30 s limit applies only to
                // connect.
                sock.setSoTimeout(10000); //10 seconds timer

                // Starts the login deadline before connecting, so connect time counts toward the
                // 30 s login window.
                expiredTime = System.currentTimeMillis() + NETLOGINTIMEOUT;
                sock.connect(new InetSocketAddress(serverIP, serverPort), 30000);
                outStr = sock.getOutputStream();
                inStr = sock.getInputStream();

                sendBuf = buildSendLoginPkt();
                sendBytes = sendBuf.getBytes();
                outStr.write(sendBytes, 0, sendBytes.length);
                outStr.flush();

                while(MainService.serviceRunning == 1) {
                   try {
                       // Closing and breaking drops back to the outer loop, which reconnects and
                       // logs in again with the current credentials.
                       if(reloginState > 0) {
                           inStr.close();
                           inStr = null;
                           outStr.close();
                           outStr = null;
                           sock.close();
                           sock = null;
                           reloginState = 0;
                           netState = 1;

                           break;
                       }

                       // Flushes every queued outgoing transaction before blocking on read; each
                       // send pushes the transaction deadline forward.
                       if (netState >= 2) {
                           Transaction trans = Transaction.getSendTransaction();
                           while (trans != null) {
                               sendBytes = trans.sendPacket.getBytes();
                               outStr.write(sendBytes, 0, sendBytes.length);
                               outStr.flush();

                               trans = Transaction.getSendTransaction();
                               expiredTime = System.currentTimeMillis() + NETTRANSTIMEOUT;
                           }
                       }

                       // Appends at offset into the space still free, so a partial packet from the
                       // previous read stays in front of the new bytes.
                       readlen = inStr.read(recvBytes, offset, recvLen - offset);
                       // Both a zero-byte read and end of stream are treated as the server going
                       // away: the connection is closed and the offline state is set, which blocks
                       // reconnecting.
                       if (readlen == 0) {
                           inStr.close();
                           inStr = null;
                           outStr.close();
                           outStr = null;
                           sock.close();
                           sock = null;
                           netState = 1;
                           offlineState = 1;
                           MyHandler.sendMessage(MyMessage.MY_MESSAGE_OFFLINE);

                           break;
                       } else if (readlen < 0) {
                           inStr.close();
                           inStr = null;
                           outStr.close();
                           outStr = null;
                           sock.close();
                           sock = null;
                           netState = 1;
                           offlineState = 1;
                           MyHandler.sendMessage(MyMessage.MY_MESSAGE_OFFLINE);

                           break;
                       } else {
                           offset += readlen;
                       }

                       if (netState >= 2) {
                           expiredTime = System.currentTimeMillis() + NETTRANSTIMEOUT;
                           processRet = processUserTransaction(recvBytes, offset);
                           if (processRet != 0) {
                               inStr.close();
                               inStr = null;
                               outStr.close();
                               outStr = null;
                               sock.close();
                               sock = null;
                               netState = 1;

                               break;
                           }
                       } else {
                           // Before login completes, every received chunk renews only the 30 s
                           // login deadline.
                           expiredTime = System.currentTimeMillis() + NETLOGINTIMEOUT;
                           processRet = processUserLogin(recvBytes, offset);
                           if (processRet != 0) {
                               inStr.close();
                               inStr = null;
                               outStr.close();
                               outStr = null;
                               sock.close();
                               sock = null;

                               // A 410 reply ends the thread at once, with the same cleanup as a
                               // normal exit; other failures return to the outer loop to
                               // reconnect.
                               if(errMsgCode == 5) {
                                   MainService.atomicDecThreads();
                                   NotificationExtend.cancelAllNotification();
                                   isThreadRunning = 0;
                                   netState = 0;
                                   return;
                               } else if(pwdErrTimes >= 3){
                                   MyHandler.sendMessage(MyMessage.MY_MESSAGE_PWDERROR);
                                   netState = 1;
                                   break;
                               } else {
                                   netState = 1;
                                   break;
                               }
                           }
                       }
                   }catch (SocketTimeoutException ste){
                        long nowTime = System.currentTimeMillis();
                        // A timeout before the deadline just retries the read, keeping buffered
                        // bytes. Example: in the login phase, a deadline 30 s away allows two
                        // silent 10 s timeouts before the connection is dropped.
                        if(nowTime < expiredTime){
                            continue;
                        }

                       inStr.close();
                       inStr = null;
                       outStr.close();
                       outStr = null;
                       sock.close();
                       sock = null;

                       ste.printStackTrace();
                       MyHandler.sendMessage(MyMessage.MY_MESSAGE_NETTIMEOUT);
                       netState = 1;
                       break;
                   }catch (Exception e2){
                       // Any other failure inside the session, such as a write error or a parse
                       // exception, closes the connection, reports a system error and reconnects.
                       e2.printStackTrace();
                       inStr.close();
                       inStr = null;
                       outStr.close();
                       outStr = null;
                       sock.close();
                       sock = null;
                       MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);
                       netState = 1;
                       break;
                   }
                }
            }catch(Exception e){
                // Reached when connecting or sending the first login fails, or when the inner
                // handlers' own close calls throw; the streams may still be null here, hence the
                // null checks.
                try {
                    if(inStr != null){
                        inStr.close();
                        inStr = null;
                    }
                    if(outStr != null){
                        outStr.close();
                        outStr = null;
                    }
                    if(sock != null){
                        sock.close();
                        sock = null;
                    }

                    MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);
                }catch(Exception e1){}
                netState = 1;
            }
        }

        // Normal shutdown once serviceRunning is no longer 1: leaves the thread count, netState
        // and notifications as the 410 path does.
        MainService.atomicDecThreads();
        netState = 0;
        NotificationExtend.cancelAllNotification();
        isThreadRunning = 0;
    }
}
