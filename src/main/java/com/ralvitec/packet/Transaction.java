/*
 * Keeps a shared queue of outgoing server requests ("transactions") and the app-wide caches filled
 * from their replies. Each build method takes a fresh ID from getTransactionID, writes an
 * HTTP-like header plus an optional body, and queues it with addTransaction. A sender claims
 * unsent entries one at a time through getSendTransaction. When a reply arrives,
 * processNetTransaction finds the entry by the reply's Trans ID and routes it by command to a
 * process method. That method parses the XML body, fills the static lists and hash tables under
 * their locks, and posts MY_MESSAGE_TRANSACTION to the handler. Guest accounts skip the
 * user-specific requests.
 */
package com.ralvitec.packet;

import com.example.thinkpad.jlhsapp.NotificationExtend;
import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.common.MyHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * All state is static and shared across threads; an instance is only one queued request, described
 * by the fields at the bottom of the class.
 */
public class Transaction {
	/**
	 * Guards transactionList and sysTransactionID; both getTransactionID and addTransaction take
	 * its write lock.
	 */
	public static ReadWriteLock transactionLock = new ReentrantReadWriteLock();
	/**
	 * Pending and already-claimed requests in the order they were queued. An entry stays here
	 * after it is sent, so its reply can still be matched by ID, until delTransaction removes it.
	 */
	public static ArrayList<Transaction> transactionList = new ArrayList<Transaction>();
	/**
	 * Last ID handed out; it starts at 0, so the first ID issued is 1.
	 */
	public static int sysTransactionID = 0;
	
	/**
	 * Flat menu rows from the FIRSTLOGIN reply; mainMenuList is derived from it by
	 * DbInterface.caculateDbPermMenu.
	 */
	public static ArrayList<DbInterface.DbPermMenu> menuList = new ArrayList<DbInterface.DbPermMenu>();
	public static ArrayList<DbInterface.DbPermMenu> mainMenuList = new ArrayList<DbInterface.DbPermMenu>();
	
	/**
	 * In this class these three lists are only ever cleared.
	 */
	public static ArrayList<DbInterface.DbTermClassCourse> classCourseList = new ArrayList<DbInterface.DbTermClassCourse>();
	public static ArrayList<DbInterface.DbRoutePlan> planList = new ArrayList<DbInterface.DbRoutePlan>();
	public static ArrayList<DbInterface.DbDll> dllList = new ArrayList<DbInterface.DbDll>();
	
	/**
	 * Guards noticeList and hashNotice together; the hash table, keyed by noticeID, is what stops
	 * the same notice being added twice.
	 */
	public static ReadWriteLock noticeLock = new ReentrantReadWriteLock();
	public static Hashtable<Long, DbInterface.DbNotice> hashNotice = new Hashtable<Long, DbInterface.DbNotice>();
	public static ArrayList<DbInterface.DbNotice> noticeList = new ArrayList<DbInterface.DbNotice>();
	
	public static ReadWriteLock pushtagLock = new ReentrantReadWriteLock();
	public static ArrayList<String> pushtagList = new ArrayList<String>();
	
	/**
	 * Used for both the homenews and the homenotice collections, since both process methods lock
	 * it.
	 */
	public static ReadWriteLock homenewsLock = new ReentrantReadWriteLock();
	public static ArrayList<DbInterface.DbHomenews> homenewsList = new ArrayList<DbInterface.DbHomenews>();
	public static Hashtable<Long, DbInterface.DbHomenews> hashHomenews = new Hashtable<Long, DbInterface.DbHomenews>();
	
	/**
	 * Home notices reuse the DbHomenews record type and the same column layout as home news.
	 */
	public static ArrayList<DbInterface.DbHomenews> homenoticeList = new ArrayList<DbInterface.DbHomenews>();
	public static Hashtable<Long, DbInterface.DbHomenews> hashHomenotice = new Hashtable<Long, DbInterface.DbHomenews>();
	
	/**
	 * Empties every cache list and table, but leaves transactionList and sysTransactionID alone,
	 * so queued requests and ID numbering carry on. No locks are taken here.
	 */
	public static void clearSystemResource() {
		menuList.clear();
		mainMenuList.clear();
		
		classCourseList.clear();
		planList.clear();
		dllList.clear();
		
		noticeList.clear();
		hashNotice.clear();
		
		pushtagList.clear();
		
		homenewsList.clear();
		hashHomenews.clear();
		
		homenoticeList.clear();
		hashHomenotice.clear();
	}
	
	/**
	 * Linear search that returns the first entry with the given code, or null when none matches or
	 * the list is empty.
	 */
	public static DbInterface.DbPermMenu getMainMenu(long permMenuCode) {
		for (int i = 0; i < mainMenuList.size(); ++i) {
			DbInterface.DbPermMenu menu = mainMenuList.get(i);
			if (menu.permMenuCode == permMenuCode) {
				return menu;
			}
		}
		
		return null;
	}
	
	/**
	 * Starts with isSended 0, meaning not yet claimed by a sender.
	 */
	public Transaction() {
		transactionID = 0;
		transactionType = 0;
		command = null;
		sendPacket = null;
		isSended = 0;
	}
	
	/**
	 * The increment and the read happen under the write lock, so concurrent callers always get
	 * distinct IDs; three calls from a fresh start return 1, 2 and 3.
	 */
	public static int getTransactionID() {
		transactionLock.writeLock().lock();
		
		sysTransactionID ++;
		int transactionID = sysTransactionID;
		
		transactionLock.writeLock().unlock();
		
		return transactionID;
	}
	
	/**
	 * Appends to the end of the list, so the new request is claimed only after earlier unsent
	 * ones; duplicate IDs are not checked.
	 */
	public static Transaction addTransaction(int transactionID, int transactionType, String command, String sendPacket) {
		Transaction trans = new Transaction();
		
		trans.transactionID = transactionID;
		trans.transactionType = transactionType;
		trans.command = command;
		trans.sendPacket = sendPacket;
		trans.isSended = 0;
		
		transactionLock.writeLock().lock();
		
		transactionList.add(trans);
		
		transactionLock.writeLock().unlock();		
		
		return trans;
	}
	
	/**
	 * Returns the live queued object, not a copy, from the first entry with this ID, or null. The
	 * read lock lets lookups run side by side, and the lock is released on both return paths.
	 */
	public static Transaction getTransaction(int transactionID) {
		transactionLock.readLock().lock();
		
		for (int i = 0; i < transactionList.size(); ++i) {
			Transaction trans = transactionList.get(i);
			if (trans.transactionID == transactionID) {
				transactionLock.readLock().unlock();
				return trans;
			}
		}
		
		transactionLock.readLock().unlock();
		
		return null;
	}
	
	/**
	 * Takes the write lock because it flips isSended from 0 to 1 while searching, so two senders
	 * can never claim the same request. Returns the oldest unclaimed entry, or null when all are
	 * claimed.
	 */
	public static Transaction getSendTransaction() {
		transactionLock.writeLock().lock();
		
		for (int i = 0; i < transactionList.size(); ++i) {
			Transaction trans = transactionList.get(i);
			if (trans.isSended == 0) {
				trans.isSended = 1;
				
				transactionLock.writeLock().unlock();
				
				return trans;
			}
		}
		
		transactionLock.writeLock().unlock();
		
		return null;
	}
	
	/**
	 * The long ID is compared against the int field after widening. Only the first match is
	 * removed; an unknown ID leaves the list unchanged.
	 */
	public static void delTransaction(long transactionID) {
		transactionLock.writeLock().lock();
		
		for (int i = 0; i < transactionList.size(); ++i) {
			Transaction trans = transactionList.get(i);
			if (trans.transactionID == transactionID) {
				transactionList.remove(i);
				break;
			}
		}
		
		transactionLock.writeLock().unlock();
	}
	
	/**
	 * 按交易命令分发处理收到的网络包
	 * @param packet
	 */
	public static void processNetTransaction(NetPacket packet) {
		// The reply carries its transaction ID in the header's additional part. A reply with no
		// matching queued entry is dropped without any processing.
		Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans)packet.transHdr.additional).transID);
		if (trans != null) {
			// Here only GETPUSHTAG and unrecognised commands remove their entry; for the other
			// routed commands the entry is left in transactionList and is passed on in the handler
			// message.
			if (trans.command.equals("FIRSTLOGIN")) {
				Transaction.processFirstLoginTransaction(packet);
			} else if (trans.command.equals("GETPUSHTAG")) {
				Transaction.processGetPushTagTransaction(packet);
				Transaction.delTransaction(((NetPacket.PacketTrans)packet.transHdr.additional).transID);
			} else if (trans.command.equals("GETHOMENOTICE")) {
				Transaction.processGetHomenoticeTransaction(packet);
			} else if (trans.command.equals("GETHOMENEWS")) {
				Transaction.processGetHomenewsTransaction(packet);
			} else if (trans.command.equals("GETMYNOTICE")) {
				Transaction.processGetMyNoticeTransaction(packet);
			} else if (trans.command.equals("GETMYNOTICERECORD")) {
				Transaction.processGetMyNoticeRecordTransaction(packet);
			} else {
				// Any command without a process method, for example SETMYNOTICESTATE, has its
				// entry removed without reading the reply.
				Transaction.delTransaction(((NetPacket.PacketTrans)packet.transHdr.additional).transID);
			}
		}
	}
	
	/**
	 * For a guest, no request is queued: the menu list is cleared and the guest-login message is
	 * posted at once, though an ID is still used up. Otherwise a single SQL query is queued,
	 * tagged id=1 so the reply's sqlres id=1 is read as the menu. Always returns 0.
	 */
	public static int buildFirstLoginTransaction() {
		String body = "";
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "FIRSTLOGIN";
		
		if (NetInterface.userAccount.equals("guest")) {
			//如果是guest登陆，就不提交XML包了
			menuList.clear();
			
			MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_GUESTLOGINOK, null);
		} else {
			body += "<sql id=1>";
			// The select order matters: processFirstLoginTransaction reads the columns by
			// position, as code, parent code, sequence, name, url and image file.
			body += "select a.menu_code, "
					+ "\ta.parent_menu_code, "
					+ "\ta.menu_seq, "
					+ "\tb.menu_name, "
					+ "\tb.url, "
					+ "\tdbuser.fun_get_permmenuimgfile(a.menu_code, "
					+ "2"
					+ ") as imgfile from dbuser.t_user_systemmenu a, "
					+ "\tdbuser.t_perm_menu b "
					+ "where a.system_code = "
					+ "2"
					+ " "
					+ "\tand a.user_id = "
					+ NetInterface.userID
					+ " "
					+ "\tand a.menu_code = b.menu_code ";
			body += "</sql>";
			
			// Header lines end in CRLF and a blank line ends the header. ContentLength is the
			// body's length in bytes under the platform default charset, not its character count.
			String sendPacket = "GET MainServer HTTP/1.1\r\n"
					+ "ClientType: "
					+ NetInterface.clientType
					+ "\r\n"
					+ "ClientVersion: "
					+ NetInterface.clientVersion
					+ "\r\n"
					+ "Command: SQL\r\n"
					+ "Trans: "
					+ transactionID
					+ "\r\n"
					+ "ContentType: HTML\r\n"
					+ "ContentLength: "
					+ body.getBytes().length
					+ "\r\n\r\n";
			
			sendPacket += body;
			
			addTransaction(transactionID, transactionType, command, sendPacket);
		}
	
		
		return 0;
	}
	
	/**
	 * Copies the body out of the packet and parses it, then rebuilds menuList from the sqlres id=1
	 * result. Afterwards it always recomputes mainMenuList and posts the transaction message if
	 * the entry still exists.
	 */
	public static void processFirstLoginTransaction(NetPacket packet) {
		ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<MyXml.MyXmlElement>();
		DbInterface di = new DbInterface();
		
		// The body is the slice of packet.msg at packet.body.offset with length packet.body.len,
		// so the parser sees only the body and not the header.
		byte[] msg = new byte[packet.body.len];
		CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
		
		int ret = MyXml.parseMyXml(msg, rootList);
		if (ret == 0) {
			for (int i = 0; i < rootList.size(); ++i) {
				MyXml.MyXmlElement root = rootList.get(i);
				if (root.name.str.equals("sqlres")) {
					MyXml.MyXmlElementAttr attr = MyXml.getMyXmlElementAttr(root, "id");
					// A sqlres element without an id posts SYSTEMERROR and returns at once, so
					// mainMenuList is not recomputed and no transaction message is posted.
					if (attr == null) {
						MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);
						return;
					}
					
					// menuList is replaced only when an id=1 result with rows arrives; otherwise
					// the previous menu is kept.
					if (attr.value.str.equals("1") && root.childList != null) {
						// ID号为1的主菜单
						menuList.clear();
						
						for (int j = 0; j < root.childList.size(); ++j) {
							MyXml.MyXmlElement element = root.childList.get(j);
							if (element.name.str.equals("line") && element.childList != null) {
								// DbPermMenu is created through the di instance with the
								// inner-class syntax, which is why a DbInterface object is built
								// above.
								DbInterface.DbPermMenu menu = di.new DbPermMenu();
								menuList.add(menu);
								
								// seq counts only column children, so other child elements do not
								// shift the positions. Numbers are parsed as doubles and then
								// truncated, so "12.0" gives 12 and "3.7" gives 3; a non-numeric
								// value throws NumberFormatException.
								int seq = 0;
								for (int k = 0; k < element.childList.size(); ++k) {
									MyXml.MyXmlElement child = element.childList.get(k);
									if (child.name.str.equals("column")) {
										if (seq == 0) {
											menu.permMenuCode = (long)Double.parseDouble(child.value.str);
										} else if (seq == 1) {
											menu.parentPermMenuCode = (long)Double.parseDouble(child.value.str);									
										} else if (seq == 2) {
											menu.menuSeq = (int)Double.parseDouble(child.value.str);
										} else if (seq == 3) {
											menu.menuName = child.value.str;
										} else if (seq == 4) {
											menu.url = child.value.str;
										} else if (seq == 5) {
											menu.imgFile = child.value.str;
										}
										
										++seq;
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Runs even when parsing failed, so mainMenuList then reflects whatever menuList already
		// holds.
		DbInterface.caculateDbPermMenu(menuList, mainMenuList);
		
		Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans)packet.transHdr.additional).transID);
		if (trans != null) {
			MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_TRANSACTION, trans);
		}
		
		MyXml.freeMyXml(rootList);
	}
	
	/**
	 * The tag list is cleared before the guest check, so a guest ends up with no tags and no
	 * request. The server command is sent in the header itself with an empty body, hence
	 * ContentLength 0.
	 */
	public static int buildGetPushTagTransaction() {
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "GETPUSHTAG";
		
		pushtagList.clear();
		if(!NetInterface.userAccount.equals("guest")){
			StringBuilder builder = new StringBuilder(1024);
			
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			builder.append("Command: " + command + "\r\n");
			builder.append("Trans: " + transactionID + "\r\n");
			builder.append("ContentType: HTML\r\n");
			builder.append("ContentLength: 0\r\n");
			builder.append("\r\n");
			
			addTransaction(transactionID, transactionType, command, builder.toString());
		}
		
		return 0;
	}
	
	/**
	 * Appends the first column of each PUSHTAG line to pushtagList under its write lock, then
	 * registers the account and the list through JlhsApp.setJpushTagAlias. That call is made even
	 * when parsing failed, using whatever the list holds.
	 */
	public static void processGetPushTagTransaction(NetPacket packet) {
		ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<MyXml.MyXmlElement>();
		
		byte[] msg = new byte[packet.body.len];
		CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
		
		int ret = MyXml.parseMyXml(msg, rootList);
		if (ret == 0) {
			for (int i = 0; i < rootList.size(); ++i) {
				MyXml.MyXmlElement root = rootList.get(i);
				if (root.name.str.equals("PUSHTAG") && root.childList != null) {
					
					pushtagLock.writeLock().lock();
					// Reset for each line so that only the first column of every line is taken as
					// a tag.
					int seq = 0;
					for (int j = 0; j < root.childList.size(); ++j) {
						MyXml.MyXmlElement element = root.childList.get(j);
						if (element.name.str.equals("line") && element.childList != null) {
							seq = 0;
							for (int k = 0; k < element.childList.size(); ++k) {
								MyXml.MyXmlElement child = element.childList.get(k);
								if (child.name.str.equals("column")) {
									if (seq == 0) {
										String tag = child.value.str;
										pushtagList.add(tag);
									}
									++seq;
								}
							}
						}
					}
					pushtagLock.writeLock().unlock();
				}
			}
		}
		
		MyXml.printfMyXml(msg, rootList);
		MyXml.freeMyXml(rootList);
		
		JlhsApp.setJpushTagAlias(NetInterface.userAccount, pushtagList);
	}
	
	/**
	 * Requests one page of this user's notices. begRecord and endRecord are rownum positions in
	 * the list sorted by newest should_notice_time, so 1 and 20 fetch the 20 newest that are due
	 * and have state below 90. No request is queued while any GETMYNOTICERECORD entry is still in
	 * transactionList, though an ID is still used up.
	 */
	public static int buildGetMyNoticeRecordTransaction(int begRecord, int endRecord) {
		String body = "";
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "GETMYNOTICERECORD";
		
		int getIng = 0;
		if (!NetInterface.userAccount.equals("guest")) {
			// Any entry with this command counts, whether or not it has been claimed, because
			// entries stay listed until removed.
			transactionLock.readLock().lock();
			for (int i = 0; i < transactionList.size(); ++i) {
				if (transactionList.get(i).command.equals("GETMYNOTICERECORD")) {
					getIng = 1;
					break;
				}
			}
			transactionLock.readLock().unlock();
			
			if (getIng != 1) {
				body += "<sql id=1>";
				// The fourteen columns are read by position in the process method. A missing send
				// or read time is replaced by the current database time and sent as formatted
				// text.
				body += "select "
						+ "\tb.notice_id, "
						+ "\ta.user_id as senduserid, "
						+ "\tdbuser.fun_get_username(a.user_id) as sendusername, "
						+ "\tc.notice_type, "
						+ "\tc.name, "
						+ "\tc.transaction, "
						+ "\tb.user_id, "
						+ "\tdbuser.fun_get_username(b.user_id) as username, "
						+ "\tb.client_type, "
						+ "\tb.state, "
						+ "\ta.title, "
						+ "\ta.content, "
						+ "\tto_char(nvl(b.send_time, sysdate), 'yyyy-mm-dd hh24:mi:ss'), "
						+ "\tto_char(nvl(b.read_time, sysdate), 'yyyy-mm-dd hh24:mi:ss') from dbuser.t_notice a, "
						+ "\tdbuser.t_notice_user b, "
						+ "\tdbuser.t_notice_type c, "
						+ "\t( "
						+ "\tselect * "
						+ "\tfrom ( "
						+ "\t\tselect rownum as id, "
						+ "\t\t\taa.notice_id "
						+ "\t\tfrom ( "
						+ "\t\t\tselect tnu.notice_id "
						+ "\t\t\tfrom dbuser.t_notice_user tnu "
						+ "\t\t\twhere tnu.user_id = "
						+ NetInterface.userID
						+ "\t\t\t\tand tnu.client_type = "
						+ "2"
						+ " "
						+ "\t\t\t\tand tnu.state < 90 "
						+ "\t\t\t\tand tnu.should_notice_time <= sysdate "
						+ "\t\t\torder by tnu.should_notice_time desc "
						+ "\t\t\t) aa "
						+ "\t\t) "
						+ "\t\twhere id between "
						+ begRecord
						+ " and "
						+ endRecord
						+ " "
						+ "\t) d where a.notice_id = b.notice_id "
						+ "\tand a.notice_id = d.notice_id "
						+ "\tand a.notice_type = c.notice_type "
						+ "\tand b.user_id = "
						+ NetInterface.userID
						+ " "
						+ "\tand b.client_type = "
						+ "2"
						+ " order by b.should_notice_time desc ";
				body += "</sql>";
				
				String sendPacket = "GET MainServer HTTP/1.1\r\n"
						+ "ClientType: "
						+ NetInterface.clientType
						+ "\r\n"
						+ "ClientVersion: "
						+ NetInterface.clientVersion
						+ "\r\n"
						+ "Command: SQL\r\n"
						+ "Trans: "
						+ transactionID
						+ "\r\n"
						+ "ContentType: HTML\r\n"
						+ "ContentLength: "
						+ body.getBytes().length
						+ "\r\n\r\n";
				
				sendPacket += body;
				
				addTransaction(transactionID, transactionType, command, sendPacket);
			}
		}
		
		return 0;
	}
	
	/**
	 * Each line becomes a DbNotice that is added only if its noticeID is not yet in hashNotice;
	 * existing notices are not updated. The save and the message happen only when at least one
	 * line was parsed, even if every line was a duplicate.
	 */
	public static void processGetMyNoticeRecordTransaction(NetPacket packet) {
		ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<MyXml.MyXmlElement>();
		DbInterface di = new DbInterface();
		
		DbInterface.DbNotice notice = null;
		
		byte[] msg = new byte[packet.body.len];
		CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
		
		int ret = MyXml.parseMyXml(msg, rootList);
		if (ret == 0) {
			for (int i = 0; i < rootList.size(); ++i) {
				MyXml.MyXmlElement root = rootList.get(i);
				if (root.name.str.equals("sqlres")) {
					MyXml.MyXmlElementAttr attr = MyXml.getMyXmlElementAttr(root, "id");
					// Returns before the noticeLock for this root is taken, so no lock is left
					// held.
					if (attr == null) {
						MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);
						return;
					}
					
					if (attr.value.str.equals("1") && root.childList != null) {
						noticeLock.writeLock().lock();
						for (int j = 0; j < root.childList.size(); ++j) {
							MyXml.MyXmlElement element = root.childList.get(j);
							if (element.name.str.equals("line") && element.childList != null) {
								notice = di.new DbNotice();
								
								int seq = 0;
								for (int k = 0; k < element.childList.size(); ++k) {
									MyXml.MyXmlElement child = element.childList.get(k);
									if (child.name.str.equals("column")) {
										if (seq == 0) {
											notice.noticeID = (long)Double.parseDouble(child.value.str);
										} else if (seq == 1) {
											notice.sendUserID = (long)Double.parseDouble(child.value.str);									
										} else if (seq == 2) {
											notice.sendUserName = child.value.str;
										} else if (seq == 3) {
											notice.noticeType = (int)Double.parseDouble(child.value.str);
										} else if (seq == 4) {
											notice.noticeTypeName = child.value.str;
										} else if (seq == 5) {
											notice.transaction = (int)Double.parseDouble(child.value.str);
										} else if(seq == 6) {
											notice.userID = (long)Double.parseDouble(child.value.str);
										} else if (seq == 7) {
											notice.userName = child.value.str;
										} else if (seq == 8) {
											notice.clientType = (int)Double.parseDouble(child.value.str);
										} else if (seq == 9) {
											notice.state = (int)Double.parseDouble(child.value.str);
										} else if (seq == 10) {
											notice.title = child.value.str;
										} else if (seq == 11) {
											notice.content = child.value.str;
										} else if (seq == 12) {
											notice.sendTime = child.value.str;
										} else if (seq == 13) {
											notice.readTime = child.value.str;
										}
										++seq;
									}
								}
								
								// The hash table decides membership, so a notice already loaded by
								// GETMYNOTICE or an earlier page is skipped.
								if (hashNotice.get(notice.noticeID) == null) {
									DbInterface.addDbNotice(noticeList, notice);
									hashNotice.put(notice.noticeID, notice);
								}
							}
						}
						noticeLock.writeLock().unlock();
					}
				}
			}
		}
		
		// notice holds the last parsed line; it stays null when no line was read, which skips
		// saving and notifying.
		Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans)packet.transHdr.additional).transID);
		if (trans != null && notice != null) {
			DbInterface.saveMyDbNotice();
			
			MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_TRANSACTION, trans);
		}
		
		MyXml.printfMyXml(msg, rootList);
		MyXml.freeMyXml(rootList);
	}
	
	/**
	 * Unlike the record query, this asks the server for notices by command name, with no SQL body.
	 * The reply is expected under a MyNotice root with the same fourteen-column layout.
	 */
	public static int buildGetMyNoticeTransaction() {
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "GETMYNOTICE";
		
		if (!NetInterface.userAccount.equals("guest")) {
			StringBuilder builder = new StringBuilder(1024);
			
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			builder.append("Command: " + command + "\r\n");
			builder.append("Trans: " + transactionID + "\r\n");
			builder.append("ContentType: HTML\r\n");
			builder.append("ContentLength: 0\r\n");
			builder.append("\r\n");
			
			addTransaction(transactionID, transactionType, command, builder.toString());
		}
		
		return 0;
	}
	
	/**
	 * Same parsing and de-duplication as processGetMyNoticeRecordTransaction, but it reads the
	 * MyNotice root instead of sqlres id=1.
	 */
	public static void processGetMyNoticeTransaction(NetPacket packet) {
		ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<MyXml.MyXmlElement>();
		DbInterface di = new DbInterface();
		
		DbInterface.DbNotice notice = null;
		
		byte[] msg = new byte[packet.body.len];
		CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
		
		int ret = MyXml.parseMyXml(msg, rootList);
		if (ret == 0) {
			for (int i = 0; i < rootList.size(); ++i) {
				MyXml.MyXmlElement root = rootList.get(i);
				if (root.name.str.equals("MyNotice") && root.childList != null) {
					
					noticeLock.writeLock().lock();
					for (int j = 0; j < root.childList.size(); ++j) {
						MyXml.MyXmlElement element = root.childList.get(j);
						if (element.name.str.equals("line") && element.childList != null) {
							notice = di.new DbNotice();
							
							int seq = 0;
							for (int k = 0; k < element.childList.size(); ++k) {
								MyXml.MyXmlElement child = element.childList.get(k);
								if (child.name.str.equals("column")) {
									if (seq == 0) {
										notice.noticeID = (long)Double.parseDouble(child.value.str);
									} else if (seq == 1) {
										notice.sendUserID = (long)Double.parseDouble(child.value.str);									
									} else if (seq == 2) {
										notice.sendUserName = child.value.str;
									} else if (seq == 3) {
										notice.noticeType = (int)Double.parseDouble(child.value.str);
									} else if (seq == 4) {
										notice.noticeTypeName = child.value.str;
									} else if (seq == 5) {
										notice.transaction = (int)Double.parseDouble(child.value.str);
									} else if(seq == 6) {
										notice.userID = (long)Double.parseDouble(child.value.str);
									} else if (seq == 7) {
										notice.userName = child.value.str;
									} else if (seq == 8) {
										notice.clientType = (int)Double.parseDouble(child.value.str);
									} else if (seq == 9) {
										notice.state = (int)Double.parseDouble(child.value.str);
									} else if (seq == 10) {
										notice.title = child.value.str;
									} else if (seq == 11) {
										notice.content = child.value.str;
									} else if (seq == 12) {
										notice.sendTime = child.value.str;
									} else if (seq == 13) {
										notice.readTime = child.value.str;
									}
									++seq;
								}
							}
							
							if (hashNotice.get(notice.noticeID) == null) {
								DbInterface.addDbNotice(noticeList, notice);
								hashNotice.put(notice.noticeID, notice);
							}
						}
					}
					noticeLock.writeLock().unlock();
				}
			}
		}
		
		Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans)packet.transHdr.additional).transID);
		if (trans != null && notice != null) {
			DbInterface.saveMyDbNotice();
			
			MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_TRANSACTION, trans);
		}
		
		MyXml.printfMyXml(msg, rootList);
		MyXml.freeMyXml(rootList);
	}
	
	/**
	 * Only cancels the notifications shown on the device; noticeList and hashNotice are not
	 * touched.
	 */
	public static void cycleClearMyNotice() {
		NotificationExtend.cancelAllNotification();
	}
	
	/**
	 * Counts notices whose state is below 2 under the read lock; with states 0, 1, 2 and 5 the
	 * result is 2.
	 */
	public static int getNoticeUnreads() {
		int unreads = 0;
		
		noticeLock.readLock().lock();
		
		for (int i = 0; i < noticeList.size(); ++i) {
			if (noticeList.get(i).state < 2) {
				++unreads;
			}
		}
		
		noticeLock.readLock().unlock();
		
		return unreads;
	}

	/**
	 * Queued for every account, guests included, with an empty body.
	 */
	public static int buildGetHomenewsTransaction() {
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "GETHOMENEWS";
		
		StringBuilder builder = new StringBuilder(1024);
		
		builder.append("GET MainServer HTTP/1.1\r\n");
		builder.append("ClientType: " + NetInterface.clientType + "\r\n");
		builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
		builder.append("Command: " + command + "\r\n");
		builder.append("Trans: " + transactionID + "\r\n");
		builder.append("ContentType: HTML\r\n");
		builder.append("ContentLength: 0\r\n");
		builder.append("\r\n");
		
		addTransaction(transactionID, transactionType, command, builder.toString());
		
		return 0;
	}
	
	/**
	 * Merges each Homenews line into the cache: a new newsID is added through addHomeNews and
	 * indexed, while a known one has its fields overwritten in place. Overwriting keeps the
	 * existing object, so any other holder of that object sees the new values.
	 */
	public static void processGetHomenewsTransaction(NetPacket packet) {
		ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<MyXml.MyXmlElement>();
		DbInterface di = new DbInterface();
		
		DbInterface.DbHomenews homenews = null;
		
		byte[] msg = new byte[packet.body.len];
		CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
		
		int ret = MyXml.parseMyXml(msg, rootList);
		if (ret == 0) {
			for (int i = 0; i < rootList.size(); ++i) {
				MyXml.MyXmlElement root = rootList.get(i);
				if (root.name.str.equals("Homenews") && root.childList != null) {
					
					homenewsLock.writeLock().lock();
					for (int j = 0; j < root.childList.size(); ++j) {
						MyXml.MyXmlElement element = root.childList.get(j);
						if (element.name.str.equals("line") && element.childList != null) {
							homenews = di.new DbHomenews();
							
							int seq = 0;
							for (int k = 0; k < element.childList.size(); ++k) {
								MyXml.MyXmlElement child = element.childList.get(k);
								if (child.name.str.equals("column")) {
									if (seq == 0) {
										homenews.newsID = (long)Double.parseDouble(child.value.str);
									} else if (seq == 1) {
										homenews.imgFile = child.value.str;									
									} else if (seq == 2) {
										homenews.title = child.value.str;
									} else if (seq == 3) {
										homenews.content = child.value.str;
									} else if (seq == 4) {
										homenews.url = child.value.str;
									} else if(seq == 5) {
										homenews.createTime = child.value.str;
									}
									++seq;
								}
							}
							
							// The freshly built object is discarded when the ID is already known;
							// only its field values are copied across.
							DbInterface.DbHomenews tmpnews = hashHomenews.get(homenews.newsID);
							if (tmpnews == null) {
								DbInterface.addHomeNews(homenewsList, homenews);
								hashHomenews.put(homenews.newsID, homenews);
							} else {
								tmpnews.imgFile = homenews.imgFile;
								tmpnews.title = homenews.title;
								tmpnews.content = homenews.content;
								tmpnews.url = homenews.url;
								tmpnews.createTime = homenews.createTime;
							}							
						}
					}
					homenewsLock.writeLock().unlock();
				}
			}
		}
		
		Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans)packet.transHdr.additional).transID);
		if (trans != null && homenews != null) {
			DbInterface.saveDbhomenews();
			
			MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_TRANSACTION, trans);
		}
		
		MyXml.printfMyXml(msg, rootList);
		MyXml.freeMyXml(rootList);
	}
	
	/**
	 * Same request shape as the home news request, with only the command differing; it is also
	 * sent for guests.
	 */
	public static int buildGetHomenoticeTransaction() {
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "GETHOMENOTICE";
		
		StringBuilder builder = new StringBuilder(1024);
		
		builder.append("GET MainServer HTTP/1.1\r\n");
		builder.append("ClientType: " + NetInterface.clientType + "\r\n");
		builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
		builder.append("Command: " + command + "\r\n");
		builder.append("Trans: " + transactionID + "\r\n");
		builder.append("ContentType: HTML\r\n");
		builder.append("ContentLength: 0\r\n");
		builder.append("\r\n");
		
		addTransaction(transactionID, transactionType, command, builder.toString());
		
		return 0;
	}
	
	/**
	 * Mirrors processGetHomenewsTransaction for the Homenotice root, merging into homenoticeList
	 * and hashHomenotice and saving with saveDbhomenotice, under the same homenewsLock.
	 */
	public static void processGetHomenoticeTransaction(NetPacket packet) {
		ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<MyXml.MyXmlElement>();
		DbInterface di = new DbInterface();
		
		DbInterface.DbHomenews homenews = null;
		
		byte[] msg = new byte[packet.body.len];
		CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
		
		int ret = MyXml.parseMyXml(msg, rootList);
		if (ret == 0) {
			for (int i = 0; i < rootList.size(); ++i) {
				MyXml.MyXmlElement root = rootList.get(i);
				if (root.name.str.equals("Homenotice") && root.childList != null) {
					homenewsLock.writeLock().lock();
					for (int j = 0; j < root.childList.size(); ++j) {
						MyXml.MyXmlElement element = root.childList.get(j);
						if (element.name.str.equals("line") && element.childList != null) {
							homenews = di.new DbHomenews();
							
							int seq = 0;
							for (int k = 0; k < element.childList.size(); ++k) {
								MyXml.MyXmlElement child = element.childList.get(k);
								if (child.name.str.equals("column")) {
									if (seq == 0) {
										homenews.newsID = (long)Double.parseDouble(child.value.str);
									} else if (seq == 1) {
										homenews.imgFile = child.value.str;									
									} else if (seq == 2) {
										homenews.title = child.value.str;
									} else if (seq == 3) {
										homenews.content = child.value.str;
									} else if (seq == 4) {
										homenews.url = child.value.str;
									} else if(seq == 5) {
										homenews.createTime = child.value.str;
									}
									++seq;
								}
							}
							
							DbInterface.DbHomenews tmpnews = hashHomenotice.get(homenews.newsID);
							if (tmpnews == null) {
								DbInterface.addHomeNews(homenoticeList, homenews);
								hashHomenotice.put(homenews.newsID, homenews);
							} else {
								tmpnews.imgFile = homenews.imgFile;
								tmpnews.title = homenews.title;
								tmpnews.content = homenews.content;
								tmpnews.url = homenews.url;
								tmpnews.createTime = homenews.createTime;
							}							
						}
					}
					homenewsLock.writeLock().unlock();
				}
			}
		}
		
		Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans)packet.transHdr.additional).transID);
		if (trans != null && homenews != null) {
			DbInterface.saveDbhomenotice();
			
			MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_TRANSACTION, trans);
		}
		
		MyXml.printfMyXml(msg, rootList);
		MyXml.freeMyXml(rootList);
	}
	
	/**
	 * For noticeID 42 and state 2 the body is <NoticeID id=42 state=2></NoticeID>, 35 characters.
	 * Here ContentLength is the character count, which matches the byte count for this all-ASCII
	 * body. saveMyDbNotice runs right after queueing without waiting for a reply, and the reply is
	 * later removed unread by processNetTransaction.
	 */
	public static int buildSetMyNoticeStateTransaction(long noticeID, int state) {
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "SETMYNOTICESTATE";
		String body = "<NoticeID id=" + noticeID + " state=" + state + ">" + "</NoticeID>";
		if(!NetInterface.userAccount.equals("guest")){
			StringBuilder builder = new StringBuilder(1024);
			
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			builder.append("Command: " + command + "\r\n");
			builder.append("Trans: " + transactionID + "\r\n");
			builder.append("ContentType: HTML\r\n");
			builder.append("ContentLength: " + body.length() + "\r\n");
			builder.append("\r\n");
			builder.append(body);
			
			addTransaction(transactionID, transactionType, command, builder.toString());
			
			DbInterface.saveMyDbNotice();
		}		
		
		return 0;
	}
	
	/**
	 * Matched against the Trans ID carried back in the reply header.
	 */
	public int transactionID;
	/**
	 * Every builder shown sets this to 1.
	 */
	public int transactionType;
	public String command;
	/**
	 * The full request text, header and body, ready to be written as is.
	 */
	public String sendPacket;
	/**
	 * 0 until getSendTransaction claims the request, then 1; it is never reset in this class.
	 */
	public int isSended;
}
