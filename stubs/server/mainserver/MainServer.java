/*
 * Stand-in for the school's main server ("MainServer"), which can't be had here. It answers the
 * app's own protocol on TCP (port 18080, as NetInterface.serverPort) from its data in H2 (MODE=Oracle,
 * loaded from stubs/server/mainserver.sql), so that the SQL the app sends runs unchanged, and serves
 * the images of its data and the upgrade package over HTTP (port 18081; the app reaches it as its
 * HTTP proxy). Requests are read with the app's own NetPacket and MyXml.
 *
 * Settings (JVM properties): mainserver.port, mainserver.httpPort, mainserver.minVersion (a LOGIN
 * from an older ClientVersion gets 410), mainserver.dir (where mainserver.sql and images/ are),
 * mainserver.updateFile (the upgrade package; by default the app's own package that the build links).
 * Start it alone with: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=mainserver.MainServer
 */
package mainserver;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.packet.MyXml;
import com.ralvitec.packet.NetPacket;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.h2.tools.RunScript;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainServer {
	public static final String DB_URL = "jdbc:h2:mem:mainserver;MODE=Oracle;DB_CLOSE_DELAY=-1";
	public static int port = Integer.getInteger("mainserver.port", 18080);
	public static int httpPort = Integer.getInteger("mainserver.httpPort", 18081);
	public static String minVersion = System.getProperty("mainserver.minVersion", "1.00");
	public static String dir = System.getProperty("mainserver.dir", "stubs/server");
	public static String updateFile = System.getProperty("mainserver.updateFile", "target/aapt/resources.ap_");

	static final String REALM = "MainServer";
	static final String NOTICE_COLUMNS = "select b.notice_id, a.user_id, dbuser.fun_get_username(a.user_id), c.notice_type, c.name, c.transaction, "
			+ "b.user_id, dbuser.fun_get_username(b.user_id), b.client_type, b.state, a.title, a.content, "
			+ "to_char(nvl(b.send_time, sysdate), 'yyyy-mm-dd hh24:mi:ss'), to_char(nvl(b.read_time, sysdate), 'yyyy-mm-dd hh24:mi:ss') "
			+ "from dbuser.t_notice a, dbuser.t_notice_user b, dbuser.t_notice_type c "
			+ "where a.notice_id = b.notice_id and a.notice_type = c.notice_type and b.user_id = ? and b.client_type = 2 ";

	static Connection db;
	static final Map<String, Session> online = new HashMap<String, Session>();
	static final SecureRandom random = new SecureRandom();
	static int sessions = 0;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("MainServer stand-in on port " + port + ", HTTP on port " + httpPort);
	}

	/** Loads the data and starts listening; a second call does nothing. */
	public static synchronized void start() throws Exception {
		if (db != null) {
			return;
		}
		db = DriverManager.getConnection(DB_URL);
		RunScript.execute(db, new FileReader(new File(dir, "mainserver.sql"), java.nio.charset.StandardCharsets.UTF_8));

		final ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread("MainServer") {
			public void run() {
				while (true) {
					try {
						final Socket sock = serverSocket.accept();
						new Thread("MainServer session") {
							public void run() {
								new Session(sock).serve();
							}
						}.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		acceptor.start();

		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String name = new File(exchange.getRequestURI().getPath()).getName();
				File file = name.equals("app.apk") ? new File(updateFile) : new File(new File(dir, "images"), name);
				if (file.isFile()) {
					byte[] data = Files.readAllBytes(file.toPath());
					exchange.getResponseHeaders().set("Content-Type", name.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png");
					exchange.sendResponseHeaders(200, data.length);
					exchange.getResponseBody().write(data);
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
				exchange.close();
			}
		});
		http.start();
	}

	// Functions that the app's SQL calls, created in the data as CREATE ALIAS.
	public static String funGetUserName(Connection conn, long userID) throws SQLException {
		List<String[]> rows = query(conn, "select user_name from dbuser.t_user where user_id = ?", userID);
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	public static String funGetPermMenuImgFile(Connection conn, long menuCode, int systemCode) throws SQLException {
		List<String[]> rows = query(conn, "select img_file from dbuser.t_perm_menu_img where menu_code = ? and system_code = ?", menuCode, systemCode);
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement st = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			st.setObject(i + 1, params[i]);
		}
		return st;
	}

	static List<String[]> query(Connection conn, String sql, Object... params) throws SQLException {
		try (PreparedStatement st = prepare(conn, sql, params)) {
			return rows(st.executeQuery());
		}
	}

	static int update(String sql, Object... params) throws SQLException {
		try (PreparedStatement st = prepare(db, sql, params)) {
			return st.executeUpdate();
		}
	}

	static List<String[]> rows(ResultSet rs) throws SQLException {
		List<String[]> rows = new ArrayList<String[]>();
		int columns = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			String[] row = new String[columns];
			for (int i = 0; i < columns; i++) {
				String value = rs.getString(i + 1);
				row[i] = value == null ? "" : value;
			}
			rows.add(row);
		}
		rs.close();
		return rows;
	}

	// <tag><line><column>..</column>..</line>..</tag>, the form that the app's MyXml reads
	static String lines(String tag, List<String[]> rows) {
		StringBuilder sb = new StringBuilder("<" + tag + ">");
		for (String[] row : rows) {
			sb.append("<line>");
			for (String column : row) {
				sb.append("<column>").append(column).append("</column>");
			}
			sb.append("</line>");
		}
		return sb.append("</" + tag.split(" ")[0] + ">").toString();
	}

	static String nonce() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return CommFuncs.byte2hex(bytes);
	}

	/** One connection of a client. */
	static class Session {
		final Socket sock;
		OutputStream out;
		String nonce = null;
		long userID = 0;
		String account = null;

		Session(Socket sock) {
			this.sock = sock;
		}

		void serve() {
			try {
				out = sock.getOutputStream();
				InputStream in = sock.getInputStream();
				byte[] buf = new byte[65536];
				int len = 0;
				int n;
				while ((n = in.read(buf, len, buf.length - len)) > 0) {
					len += n;
					while (len > 0) {
						NetPacket pkt = new NetPacket();
						int ret = pkt.parsePacket(Arrays.copyOf(buf, len), len, pkt);
						if (ret == 1) {
							if (len == buf.length) {
								buf = Arrays.copyOf(buf, buf.length * 2);
							}
							break;
						}
						if (ret != 0 || pkt.packetType != 0) {
							return;
						}
						handle(pkt);
						len -= pkt.packetEndOffset;
						System.arraycopy(buf, pkt.packetEndOffset, buf, 0, len);
					}
				}
			} catch (Exception e) {
				// the connection is gone
			} finally {
				close();
			}
		}

		void close() {
			synchronized (online) {
				if (account != null && online.get(account) == this) {
					online.remove(account);
				}
			}
			try {
				sock.close();
			} catch (IOException e) {
			}
		}

		void handle(NetPacket pkt) throws IOException, SQLException {
			String command = pkt.commandHdr == null ? "" : pkt.commandHdr.value.str;
			String trans = pkt.transHdr == null ? null : pkt.transHdr.value.str;
			ArrayList<MyXml.MyXmlElement> body = new ArrayList<MyXml.MyXmlElement>();
			MyXml.parseMyXml(Arrays.copyOfRange(pkt.msg, pkt.body.offset, pkt.body.offset + pkt.body.len), body);

			if (command.equals("LOGIN")) {
				login(pkt);
			} else if (userID == 0) {
				reply("403 Forbidden", command, trans, "", "");
			} else if (command.equals("SQL")) {
				MyXml.MyXmlElement sql = MyXml.getMyXmlElement(body, "sql");
				MyXml.MyXmlElementAttr id = sql == null ? null : MyXml.getMyXmlElementAttr(sql, "id");
				if (id == null) {
					reply("400 Bad Request", command, trans, "", "");
					return;
				}
				List<String[]> rows;
				synchronized (db) {
					Statement st = db.createStatement();
					try {
						rows = rows(st.executeQuery(sql.value.str));
					} catch (SQLException e) {
						reply("500 Internal Server Error", command, trans, "", "<error>" + e.getMessage() + "</error>");
						return;
					} finally {
						st.close();
					}
				}
				reply("200 OK", command, trans, "", lines("sqlres id=" + id.value.str, rows));
			} else if (command.equals("GETPUSHTAG")) {
				synchronized (db) {
					reply("200 OK", command, trans, "", lines("PUSHTAG", query(db, "select tag from dbuser.t_user_pushtag where user_id = ? order by tag", userID)));
				}
			} else if (command.equals("GETMYNOTICE")) {
				List<String[]> rows;
				synchronized (db) {
					rows = query(db, NOTICE_COLUMNS + "and b.state = 0 and b.should_notice_time <= sysdate order by b.should_notice_time desc", userID);
					for (String[] row : rows) {
						update("update dbuser.t_notice_user set state = 1, send_time = to_timestamp(?, 'yyyy-mm-dd hh24:mi:ss') "
								+ "where notice_id = ? and user_id = ? and client_type = 2", row[12], row[0], userID);
					}
				}
				reply("200 OK", command, trans, "", lines("MyNotice", rows));
			} else if (command.equals("GETHOMENEWS") || command.equals("GETHOMENOTICE")) {
				synchronized (db) {
					reply("200 OK", command, trans, "", lines(command.equals("GETHOMENEWS") ? "Homenews" : "Homenotice",
							query(db, "select news_id, img_file, title, content, url, to_char(create_time, 'yyyy-mm-dd hh24:mi:ss') "
									+ "from dbuser.t_home_news where news_type = ? order by create_time desc", command.equals("GETHOMENEWS") ? 1 : 2)));
				}
			} else if (command.equals("SETMYNOTICESTATE")) {
				MyXml.MyXmlElement notice = MyXml.getMyXmlElement(body, "NoticeID");
				MyXml.MyXmlElementAttr id = notice == null ? null : MyXml.getMyXmlElementAttr(notice, "id");
				MyXml.MyXmlElementAttr state = notice == null ? null : MyXml.getMyXmlElementAttr(notice, "state");
				if (id == null || state == null) {
					reply("400 Bad Request", command, trans, "", "");
					return;
				}
				synchronized (db) {
					update("update dbuser.t_notice_user set state = ?, read_time = case when ? = 2 then sysdate else read_time end "
							+ "where notice_id = ? and user_id = ? and client_type = 2", Integer.parseInt(state.value.str), Integer.parseInt(state.value.str),
							Long.parseLong(id.value.str), userID);
				}
				reply("200 OK", command, trans, "", "");
			} else {
				reply("404 Not Found", command, trans, "", "");
			}
		}

		void login(NetPacket pkt) throws IOException, SQLException {
			String version = pkt.clientVersionHdr == null ? "" : pkt.clientVersionHdr.value.str;
			boolean upToDate;
			try {
				upToDate = new BigDecimal(version).compareTo(new BigDecimal(minVersion)) >= 0;
			} catch (NumberFormatException e) {
				upToDate = false;
			}
			if (!upToDate) {
				reply("410 Gone", "LOGIN", null, "", "");
				return;
			}
			String[] user = null;
			if (pkt.authorizationHdr != null && nonce != null) {
				NetPacket.PacketAuthrization auth = (NetPacket.PacketAuthrization) pkt.authorizationHdr.additional;
				List<String[]> rows;
				synchronized (db) {
					rows = query(db, "select user_id, account, user_name, nvl(user_type, 0), certificate, phone, nvl(sex, 0), "
							+ "nvl(parent_user_id, 0), nvl(child_user_id, 0), pwd from dbuser.t_user where account = ?", auth.userName.str);
				}
				if (!rows.isEmpty() && auth.nonce.str.equals(nonce)) {
					// the response exactly as NetInterface.processUserLogin builds it
					String digest = auth.userName.str + ":" + REALM + ":" + rows.get(0)[9] + nonce + ":" + auth.nc.str + ":"
							+ auth.cnonce.str + ":" + auth.qop.str + "GET:" + auth.uri.str;
					if (CommFuncs.byte2hex(CommFuncs.md5Encrypt(digest.getBytes())).equalsIgnoreCase(auth.response.str)) {
						user = rows.get(0);
					}
				}
			}
			if (user == null) {
				nonce = nonce();
				reply("401 Unauthorized", "LOGIN", null, "WWW-Authenticate: Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\"\r\n", "");
				return;
			}
			userID = Long.parseLong(user[0]);
			account = user[1];
			Session older;
			synchronized (online) {
				older = account.equals("guest") ? null : online.put(account, this);
				sessions++;
			}
			if (older != null && older != this) {
				// the account logged in on another terminal
				older.sock.close();
			}
			String client = pkt.clientTypeHdr == null ? "Android" : pkt.clientTypeHdr.value.str;
			String info = sessions + ":" + String.join(":", Arrays.copyOf(user, 9)) + ":"
					+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ":" + client;
			reply("200 OK", "LOGIN", null, "Cookie: " + CommFuncs.byte2hex(info.getBytes("GBK")) + "\r\n", "");
		}

		void reply(String status, String command, String trans, String headers, String body) throws IOException {
			byte[] content = body.getBytes("GBK");
			StringBuilder sb = new StringBuilder("HTTP/1.1 " + status + "\r\n");
			sb.append("Command: " + command + "\r\n");
			if (trans != null) {
				sb.append("Trans: " + trans + "\r\n");
			}
			sb.append(headers);
			sb.append("ContentType: HTML\r\n");
			sb.append("ContentLength: " + content.length + "\r\n\r\n");
			synchronized (this) {
				out.write(sb.toString().getBytes("GBK"));
				out.write(content);
				out.flush();
			}
		}
	}
}
