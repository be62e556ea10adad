/*
 * Defines plain record classes for grades, classes, courses, permission menus, route plans, class
 * schedules, notices and home news, with static helpers that append new records to caller-owned
 * ArrayLists or remove them by ID. caculateDbPermMenu copies a flat permission list into a tree
 * ordered by menuSeq. The save/read pairs persist the shared notice, home-news and home-notice
 * lists held in Transaction to fixed .cfg files, using a tag format that MyXml parses back. Each
 * save builds its text under the list's read lock and writes afterwards, and each read fills the
 * list under the write lock. Reads skip IDs already in the matching Transaction hash table, so
 * reloading does not duplicate entries, and inserts keep the list newest-first by comparing time
 * strings.
 */
package com.ralvitec.packet;

import android.graphics.Bitmap;

import com.ralvitec.common.CommFuncs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The record classes are non-static inner classes, so each one needs an enclosing instance; that
 * is why every factory first creates a throwaway DbInterface.
 */
public class DbInterface {
	public class DbGrade{
		public long gradeID=0;						//年级ID 
		public String gradeName="";					//年级名称
		public int state=0;							//状态 
	};
	/**
	 * Appends the new record at the end and returns the same object so the caller can keep editing
	 * it; there is no check for an existing gradeID, so duplicates can be added.
	 */
	public static DbGrade addGrade(ArrayList<DbGrade> gradeList,long gradeID,String gradeName,int state) {
		DbInterface di=new DbInterface();
		DbGrade dg=di.new DbGrade();
		dg.gradeID=gradeID;
		dg.gradeName=gradeName;
		dg.state=state;
		
		gradeList.add(dg);
		
		return dg;
	}
	/**
	 * Removes only the first record with a matching ID, then stops; the break also avoids reading
	 * past the shifted index after removal. An unknown ID leaves the list unchanged.
	 */
	public static void delGrade(ArrayList<DbGrade> gradeList,long gradeID) {
		DbGrade dg=null;
		for(int i=0;i<gradeList.size();i++){
			dg=gradeList.get(i);
			if(dg.gradeID==gradeID){
				gradeList.remove(i);
				break;
			}
		}
	}
	
	public class DbClass{
		public long classID=0;						//班级ID
		public long gradeID=0;						//年级ID
		public long classroomID=0;					//教室ID
		public String className="";					//班级名称
		public int state=0;							//状态
	};
	/**
	 * Same pattern as addGrade: it appends without a duplicate check and returns the stored
	 * object.
	 */
	public static DbClass addDbClass(ArrayList<DbClass> classList,long classID,long gradeID,long classroomID,String className,int state) {
		DbInterface di=new DbInterface();
		DbClass dc=di.new DbClass();
		dc.classID=classID;
		dc.gradeID=gradeID;
		dc.classroomID=classroomID;
		dc.className=className;
		dc.state=state;
		
		classList.add(dc);
		
		return dc;
	}
	/**
	 * Removes only the first matching classID; later duplicates stay in the list.
	 */
	public static void delDbClass(ArrayList<DbClass> classList,long classID) {
		DbClass dc=null;
		for(int i=0;i<classList.size();i++){
			dc=classList.get(i);
			if(dc.classID==classID){
				classList.remove(i);
				break;
			}
		}
	}
	
	public class DbCourse{
		public long courseID=0;						//课程ID
		public String courseName="";				//课程名
		public int courseType=0;					//课程类型
		public int state=0;							//状态
	};
	/**
	 * Appends a course record and returns it; a repeated courseID is not detected.
	 */
	public static DbCourse addDbCourse(ArrayList<DbCourse> courseList,long courseID,String courseName,int courseType,int state) {
		DbInterface di=new DbInterface();
		DbCourse dc=di.new DbCourse();
		dc.courseID=courseID;
		dc.courseName=courseName;
		dc.courseType=courseType;
		dc.state=state;
		
		courseList.add(dc);
		
		return dc;
	}
	/**
	 * Removes only the first record whose courseID matches.
	 */
	public static void delDbCourse(ArrayList<DbCourse> courseList,long courseID) {
		DbCourse dc=null;
		for(int i=0;i<courseList.size();i++){
			dc=courseList.get(i);
			if(dc.courseID==courseID){
				courseList.remove(i);
				break;
			}
		}
	}
	
	/**
	 * A plain record with no factory or delete helper in this class.
	 */
	public class DbDll{
		public long permMenuCode=0;					//权限编码
		public int clientType=0;					//客户端类型
		public int fileType=0;						//更新类型
		public int isMain=0;						//是否主文件
		public String saveFile="";					//文件名
		public String dllFile="";					//更新文件
		public String version="";					//版本号
		public int fileSize=0;						//文件大小
		public String md5Value="";					//MD5值
	};
	
	/**
	 * parent and childList are set only by caculateDbPermMenu; childList stays null until a first
	 * child is attached.
	 */
	public class DbPermMenu{
		public long permMenuCode=0;					//权限编码
		public long parentPermMenuCode=0;			//父权限编码
		public int menuSeq=0;						//菜单序号，排序用
		public String menuName="";					//菜单名称
		public String url="";						//网页地址
		public String imgFile="";					//图片文件名
		
		public DbPermMenu parent=null;
		public ArrayList<DbPermMenu> childList=null;
	};
	/**
	 * Adds a flat entry only; parent and childList stay unset until the list goes through
	 * caculateDbPermMenu.
	 */
	public static DbPermMenu addDbPerm(ArrayList<DbPermMenu> menuList,long permMenuCode,long parentPermMenuCode,int menuSeq,String menuName,String url,String imgFile) {
		DbInterface di=new DbInterface();
		DbPermMenu dpm=di.new DbPermMenu();
		
		dpm.permMenuCode=permMenuCode;
		dpm.parentPermMenuCode=parentPermMenuCode;
		dpm.menuSeq=menuSeq;
		dpm.menuName=menuName;
		dpm.url=url;
		dpm.imgFile=imgFile;
		
		menuList.add(dpm);
		
		return dpm;
	}
	
	/**
	 * Removes the first matching entry from the flat list; trees already built by
	 * caculateDbPermMenu hold copies and are not affected.
	 */
	public static void delDbPerm(ArrayList<DbPermMenu> menuList,long permMenuCode) {
		DbPermMenu dpm=null;
		for(int i=0;i<menuList.size();i++){
			dpm=menuList.get(i);
			if(dpm.permMenuCode==permMenuCode){
				menuList.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Builds the tree in two passes over srcList: the first pass collects roots and the second
	 * attaches children. Every node is a new copy, so srcList is never modified. The return value
	 * is always 0.
	 */
	public static int caculateDbPermMenu(ArrayList<DbPermMenu> srcList,ArrayList<DbPermMenu> dstList) {
		Hashtable<String,DbPermMenu> hashMenu=new Hashtable<String,DbPermMenu>();
		DbInterface di=new DbInterface();
		DbPermMenu srcMenu=null;
		DbPermMenu dstMenu=null;
		DbPermMenu parentMenu=null;
		boolean isInserted=false;
		
		// Anything already in dstList is discarded, so the result holds only this call's roots.
		dstList.clear();
		
		for(int i=0;i<srcList.size();i++) {
			srcMenu=srcList.get(i);
			// A parent code of 0 marks a top-level entry.
			if(srcMenu.parentPermMenuCode==0) {
				dstMenu=di.new DbPermMenu();
				dstMenu.permMenuCode=srcMenu.permMenuCode;
				dstMenu.parentPermMenuCode=srcMenu.parentPermMenuCode;
				dstMenu.menuSeq=srcMenu.menuSeq;
				dstMenu.menuName=srcMenu.menuName;
				dstMenu.url=srcMenu.url;
				dstMenu.imgFile=srcMenu.imgFile;
				// The key is the decimal text of the code; a repeated code replaces the earlier
				// mapping with the later copy.
				hashMenu.put(""+dstMenu.permMenuCode, dstMenu);
				
				// Ordered insert by menuSeq: the node goes before the first entry with a strictly
				// larger seq. With seqs [1,3], a new 2 lands at j=1, giving [1,2,3]. A new 3 finds
				// no larger value and is appended after the existing 3, so equal seqs keep their
				// source order.
				if(dstList.size()==0) {
					dstList.add(dstMenu);
				}
				else {
					isInserted=false;
					for(int j=0;j<dstList.size();j++) {
						parentMenu=dstList.get(j);
						if(parentMenu.menuSeq>dstMenu.menuSeq) {
							dstList.add(j,dstMenu);
							isInserted=true;
							break;
						}
					}
					if (!isInserted) dstList.add(dstMenu);
				}
				
			}
		}
			
		// Only positive parent codes are handled here; entries with a negative parent code appear
		// in neither pass.
		for(int i=0;i<srcList.size();i++) {
			srcMenu=srcList.get(i);
			if(srcMenu.parentPermMenuCode>0) {
				dstMenu=di.new DbPermMenu();
				dstMenu.permMenuCode=srcMenu.permMenuCode;
				dstMenu.parentPermMenuCode=srcMenu.parentPermMenuCode;
				dstMenu.menuSeq=srcMenu.menuSeq;
				dstMenu.menuName=srcMenu.menuName;
				dstMenu.url=srcMenu.url;
				dstMenu.imgFile=srcMenu.imgFile;
				// The node is registered before its parent is looked up, so later entries can hang
				// under it. A child is attached only if its parent is a root or appeared earlier
				// in srcList. For example, with src [B under A, A under root], B finds no A yet
				// and is left out.
				hashMenu.put(""+dstMenu.permMenuCode, dstMenu);
				
				parentMenu=hashMenu.get(""+dstMenu.parentPermMenuCode);
				// Orphans are skipped silently and do not appear anywhere in the result.
				if(parentMenu==null) continue;
				
				dstMenu.parent=parentMenu;
				
				// The child list is created lazily, so leaf nodes keep childList null.
				if(parentMenu.childList==null) {
					parentMenu.childList=new ArrayList<DbPermMenu>();
				}
				
				// Children use the same ordering rule as roots: they go before the first sibling
				// with a larger menuSeq, and ties are appended.
				if(parentMenu.childList.size()==0) {
					parentMenu.childList.add(dstMenu);
				}
				else {
					isInserted=false;
					for(int j=0;j<parentMenu.childList.size();j++) {
						DbPermMenu childMenu=parentMenu.childList.get(j);
						if(childMenu.menuSeq>dstMenu.menuSeq) {
							parentMenu.childList.add(j,dstMenu);
							isInserted=true;
							break;
						}
					}
					if (!isInserted) parentMenu.childList.add(dstMenu);
				}
			}
		}
		
		
		// No error is ever reported; missing parents show up only as absent nodes.
		return 0;
	}

	/**
	 * Times are kept as strings exactly as supplied, with no parsing.
	 */
	public class DbRoutePlan{
		public long routeID=0;						//计划ID
		public long userID=0;						//用户ID
		public int planType=0;						//计划类型
		public long planUserID=0;					//计划所属人ID
		public String title="";						//计划名称
		public String content="";					//计划内容
		public int state=0;							//计划状态
		public String planTime="";					//计划时间: 何时安排的计划
		public String begTime="";					//计划开始时间
		public String endTime="";					//计划结束时间
	};
	/**
	 * Appends the plan at the end and returns it; order and duplicate IDs are left to the caller.
	 */
	public static DbRoutePlan addDbRoutePlan(ArrayList<DbRoutePlan> planList,long routeID,long userID,int planType,long planUserID,String title,String content,int state,String planTime,String begTime,String endTime) {
		DbInterface di=new DbInterface();
		DbRoutePlan drp=di.new DbRoutePlan();
		drp.routeID=routeID;
		drp.userID=userID;
		drp.planType=planType;
		drp.planUserID=planUserID;
		drp.title=title;
		drp.content=content;
		drp.state=state;
		drp.planTime=planTime;
		drp.begTime=begTime;
		drp.endTime=endTime;
		
		planList.add(drp);
		
		return drp;
	}

	/**
	 * A flat schedule row that carries both IDs and display names for the class, course and
	 * teacher.
	 */
	public class DbTermClassCourse{
		public long tccourseID=0;					//任课ID
		public long classID=0;						//班级ID
		public String className="";					//班级名称
		public long courseID=0;						//课程ID
		public String courseName="";				//课程名称
		public long termID=0;						//学期ID
		public long timeID=0;						//时间ID
		public int timeSeq=0;						//序号
		public String begTime="";					//开始时间
		public String endTime="";					//结束时间
		public long userID=0;						//老师ID
		public String userName="";					//老师姓名
		public String classDate="";					//上课日期
		public int weekDay=0;						//星期
		public int type=0;							//类型

	};
	/**
	 * Copies every argument into a new row, appends it and returns it.
	 */
	public static DbTermClassCourse addMyDbTermClassCourse(ArrayList<DbTermClassCourse> classCourseList,
			long tccourseID,long classID,String className,long courseID,String courseName,long termID,
			long timeID,int timeSeq,String begTime,String endTime,long userID,String userName,String classDate,int weekDay,int type) {
		DbInterface di=new DbInterface();
		DbTermClassCourse dtcc=di.new DbTermClassCourse();

		dtcc.tccourseID=tccourseID;
		dtcc.classID=classID;
		dtcc.className=className;
		dtcc.courseID=courseID;
		dtcc.courseName=courseName;
		dtcc.termID=termID;
		dtcc.timeID=timeID;
		dtcc.timeSeq=timeSeq;
		dtcc.begTime=begTime;
		dtcc.endTime=endTime;
		dtcc.userID=userID;
		dtcc.userName=userName;
		dtcc.classDate=classDate;
		dtcc.weekDay=weekDay;
		dtcc.type=type;		

		classCourseList.add(dtcc);

		return dtcc;
	}

	/**
	 * Also the element type of Transaction.noticeList, which saveMyDbNotice and readMyDbnotice
	 * persist.
	 */
	public class DbNotice{
		public long noticeID=0;						//通知ID
		public long sendUserID=0;					//发送人ID
		public String sendUserName="";				//发送人姓名
		public int noticeType=0;					//通知类型
		public String noticeTypeName="";			//通知类型名称
		public int transaction=0;					//业务类型
		public long userID=0;						//接收人ID 
		public String userName="";					//接收人姓名
		public int clientType=0;					//客户端类型
		public int state=0;							//状态
		public String title="";						//通知标题
		public String content="";					//通知内容
		public String sendTime="";					//发送时间
		public String readTime="";					//读取时间
	};
	//按发送时间从新到旧插入
	public static void addDbNotice(ArrayList<DbNotice> noticeList,DbNotice dn) {
		// Inserts before the first entry whose sendTime sorts lower as a string, keeping the list
		// newest-first. For times ["09","05"] and a new "07": "09" is not lower, "05" is, so the
		// new entry goes to index 1, giving ["09","07","05"]. An equal time goes after the
		// existing ones, and an empty list simply gets an append. The order is right only when all
		// times share one fixed-width format.
		String rowTime="";
		int flags=0;

		for(int i=0;i<noticeList.size();i++){
			rowTime=noticeList.get(i).sendTime;
			if(rowTime.compareTo(dn.sendTime)<0){
				noticeList.add(i, dn);
				flags=1;
				break;
			}
		}
		if(flags==0){
			noticeList.add(dn);
		}
	}
	//标题和内容中的&和<在文件中转义，读取时还原
	static String escapeColumn(String str) {
		// & is escaped first so the & produced by &lt; is not escaped again: "a<&" becomes
		// "a<&amp;" and then "a&lt;&amp;".
		return str.replace("&", "&amp;").replace("<", "&lt;");
	}
	static String unescapeColumn(String str) {
		// The reverse order matters: the stored form of a literal "&lt;" is "&amp;lt;", which has
		// no "&lt;" substring, so the first step leaves it and the second restores "&lt;". Doing
		// &amp; first would wrongly turn it into "<".
		return str.replace("&lt;", "<").replace("&amp;", "&");
	}
	//保存noticeList到文件中
	public static void saveMyDbNotice() {
		// Writes the whole notice list, one line element per notice, into a single string, and
		// then writes that string to the file.
		StringBuilder sb=new StringBuilder(4096);
		FileWriter fw=null;
		int flags=0;

		// The read lock is held only while building the string and is released before any file
		// I/O.
		Transaction.noticeLock.readLock().lock();
		sb.append("<MyNotice>");
		for(int i=0;i<Transaction.noticeList.size();i++){
			DbNotice dn=Transaction.noticeList.get(i);
			sb.append("<line>");
			// The column order here must match the seq indices in readMyDbnotice; a column added
			// or moved here has to change there too.
			sb.append("<column>"+dn.noticeID+"</column>");
			sb.append("<column>"+dn.sendUserID+"</column>");
			sb.append("<column>"+CommFuncs.utf8ToGbk(dn.sendUserName)+"</column>");
			sb.append("<column>"+dn.noticeType+"</column>");
			sb.append("<column>"+CommFuncs.utf8ToGbk(dn.noticeTypeName)+"</column>");
			sb.append("<column>"+dn.transaction+"</column>");
			sb.append("<column>"+dn.userID+"</column>");
			sb.append("<column>"+CommFuncs.utf8ToGbk(dn.userName)+"</column>");
			sb.append("<column>"+dn.clientType+"</column>");
			sb.append("<column>"+dn.state+"</column>");
			// Only title and content are escaped, because free text may contain < that would
			// otherwise break the tag structure.
			sb.append("<column>"+escapeColumn(CommFuncs.utf8ToGbk(dn.title))+"</column>");
			sb.append("<column>"+escapeColumn(CommFuncs.utf8ToGbk(dn.content))+"</column>");
			sb.append("<column>"+dn.sendTime+"</column>");
			sb.append("<column>"+dn.readTime+"</column>");
			sb.append("</line>");
			// flags records that at least one line was produced.
			flags=1;
		}
		sb.append("</MyNotice>");
		Transaction.noticeLock.readLock().unlock();

		try {
			// The file is opened in overwrite mode, so it is truncated even when the list is
			// empty. It is then left empty, and the reader treats an empty file as nothing to
			// load.
			fw=new FileWriter("/mnt/sdcard/ralvitec/JlhsMyNotice.cfg",false);
			if(flags==1) fw.write(sb.toString());
			fw.close();
			fw=null;
		} catch (IOException e1) {

		}
		finally {
			try {
				if(fw!=null) fw.close();
			}
			catch(Exception e) {

			}
		}
	}
	//读取myNotice到list中
	public static void readMyDbnotice() {
		// Loads notices from the file saved by saveMyDbNotice and merges them into
		// Transaction.noticeList in newest-first order.
		File file=new File("/mnt/sdcard/ralvitec/JlhsMyNotice.cfg");
		BufferedReader br=null;
		StringBuilder sb=new StringBuilder(4096);
		ArrayList<MyXml.MyXmlElement> rootElement=new ArrayList<MyXml.MyXmlElement>();
		String strCfg="";

		try {
			br=new BufferedReader(new FileReader(file));
			String strTemp="";
			// readLine drops line separators, so the lines are joined with nothing between them;
			// any line break inside stored text is lost.
			while((strTemp=br.readLine())!=null){
				sb.append(strTemp);
			}
			br.close();
			br=null;

			// The labelled block lets an empty file skip parsing with a single break.
			makeNoticelist: {
				strCfg=sb.toString();
				if(strCfg.length()<=0) break makeNoticelist;

				// Any nonzero result from the parser means nothing is loaded.
				int ret=MyXml.parseMyXmlUtf(strCfg.getBytes(), rootElement);
				if(ret==0) {
					DbInterface di=new DbInterface();
					for(int i=0;i<rootElement.size();i++){
						MyXml.MyXmlElement me=rootElement.get(i);
						if(!me.name.str.equals("MyNotice")) continue;
						if(me.childList==null) continue;
						// The write lock is taken per MyNotice element and released in the finally
						// block, even when parsing a number fails.
						Transaction.noticeLock.writeLock().lock();
						try {
							for(int i1=0;i1<me.childList.size();i1++){
								MyXml.MyXmlElement me1=me.childList.get(i1);
								if(!me1.name.str.equals("line")) continue;
								if(me1.childList==null) continue;
								DbNotice dn=di.new DbNotice();
								// seq counts only column children, so other tags do not shift the
								// mapping; a line with fewer than 14 columns keeps the field
								// defaults for the rest.
								int seq=0;
								for(int i2=0;i2<me1.childList.size();i2++){
									MyXml.MyXmlElement me2=me1.childList.get(i2);
									if(me2.name.str.equals("column")){
										// Numbers go through Double and are then cast, so "12.0"
										// also loads as 12. Text that cannot be parsed throws
										// NumberFormatException, which ends the whole load, but
										// notices already added stay in the list.
										if(seq==0) dn.noticeID=(long)Double.parseDouble(me2.value.str);
										else if(seq==1) dn.sendUserID=(long)Double.parseDouble(me2.value.str);
										else if(seq==2) dn.sendUserName=me2.value.str;
										else if(seq==3) dn.noticeType=(int)Double.parseDouble(me2.value.str);
										else if(seq==4) dn.noticeTypeName=me2.value.str;
										else if(seq==5) dn.transaction=(int)Double.parseDouble(me2.value.str);
										else if(seq==6) dn.userID=(long)Double.parseDouble(me2.value.str);
										else if(seq==7) dn.userName=me2.value.str;
										else if(seq==8) dn.clientType=(int)Double.parseDouble(me2.value.str);
										else if (seq==9) dn.state=(int)Double.parseDouble(me2.value.str);
										else if(seq==10) dn.title=unescapeColumn(me2.value.str);
										else if(seq==11) dn.content=unescapeColumn(me2.value.str);
										else if(seq==12) dn.sendTime=me2.value.str;
										else if(seq==13) dn.readTime=me2.value.str;
										seq++;
									}
								}
								// A noticeID already in hashNotice is ignored, so reading twice
								// does not duplicate entries; new ones go through addDbNotice to
								// keep the order.
								if(Transaction.hashNotice.get(dn.noticeID)==null) {
									DbInterface.addDbNotice(Transaction.noticeList, dn);
									Transaction.hashNotice.put(dn.noticeID, dn);
								}
							}
						}
						finally {
							Transaction.noticeLock.writeLock().unlock();
						}
					}
				}
				MyXml.freeMyXml(rootElement);
			}

		} catch (IOException | NumberFormatException e) {

		}
		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e1) {

				}
			}
		}
	}

	//保存程序中homenewsList新闻列表的前5条到文件里
	//需要保存：newsID,imgFile,title,content,url,createTime,saveImgFile(内部文件中可能没有图片文件，即保存为空),state
	public static void saveDbhomenews() {
		// Saves at most the first five entries of homenewsList in the same tag format as the
		// notices.
		StringBuilder sb=new StringBuilder(4096);
		FileWriter fw=null;
		int loopCnt=0;
		int flags=0;

		// Read lock only while building the text; the file write happens after unlock.
		Transaction.homenewsLock.readLock().lock();
		sb.append("<Homenews>");
		for(int i=0;i<Transaction.homenewsList.size();i++){
			DbHomenews dh=Transaction.homenewsList.get(i);
			sb.append("<line>");
			sb.append("<column>"+dh.newsID+"</column>");
			sb.append("<column>"+CommFuncs.utf8ToGbk(dh.imgFile)+"</column>");
			sb.append("<column>"+escapeColumn(CommFuncs.utf8ToGbk(dh.title))+"</column>");
			sb.append("<column>"+escapeColumn(CommFuncs.utf8ToGbk(dh.content))+"</column>");
			sb.append("<column>"+CommFuncs.utf8ToGbk(dh.url)+"</column>");
			sb.append("<column>"+dh.createTime+"</column>");
			// A null saveImgFile is written as an empty column rather than the text "null".
			String saveImgFile=""; 
			if(dh.saveImgFile!=null) saveImgFile=dh.saveImgFile;
			sb.append("<column>"+saveImgFile+"</column>");
			sb.append("<column>"+dh.state+"</column>");
			sb.append("</line>");
			flags=1;

			// With the list kept newest-first by addHomeNews, the cap keeps the five most recent
			// entries by createTime.
			loopCnt+=1;
			if(loopCnt>=5) break;
		}
		sb.append("</Homenews>");
		Transaction.homenewsLock.readLock().unlock();

		try {
			// Overwrite mode; an empty list leaves an empty file.
			fw=new FileWriter("/mnt/sdcard/ralvitec/JlhsHomenews.cfg",false);
			if(flags==1) fw.write(sb.toString());
			fw.close();
			fw=null;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		finally {
			try {
				if(fw!=null) fw.close();
			}
			catch(Exception e) {

			}
		}
	}
	//读取homenews到list程序中
	public static void readHomenews() {
		// Loads the news file back into homenewsList. It uses the same eight-column layout as
		// saveDbhomenews and the same skipping of IDs already present.
		File file=new File("/mnt/sdcard/ralvitec/JlhsHomenews.cfg");
		BufferedReader br=null;
		StringBuilder sb=new StringBuilder(4096);
		ArrayList<MyXml.MyXmlElement> rootElement=new ArrayList<MyXml.MyXmlElement>();
		String strCfg="";

		try {
			br=new BufferedReader(new FileReader(file));
			String strTemp="";
			while((strTemp=br.readLine())!=null){
				sb.append(strTemp);
			}
			br.close();
			br=null;

			makeNoticelist: {
				strCfg=sb.toString();
				if(strCfg.length()<=0) break makeNoticelist;

				int ret=MyXml.parseMyXmlUtf(strCfg.getBytes(), rootElement);
				if(ret==0) {
					DbInterface di=new DbInterface();
					for(int i=0;i<rootElement.size();i++){
						MyXml.MyXmlElement me=rootElement.get(i);
						if(!me.name.str.equals("Homenews")) continue;
						if(me.childList==null) continue;
						Transaction.homenewsLock.writeLock().lock();
						try {
							for(int i1=0;i1<me.childList.size();i1++){
								MyXml.MyXmlElement me1=me.childList.get(i1);
								if(!me1.name.str.equals("line")) continue;
								if(me1.childList==null) continue;
								DbHomenews dh=di.new DbHomenews();
								int seq=0;
								for(int i2=0;i2<me1.childList.size();i2++){
									MyXml.MyXmlElement me2=me1.childList.get(i2);
									if(me2.name.str.equals("column")){
										if(seq==0) dh.newsID=(long)Double.parseDouble(me2.value.str);
										else if(seq==1) dh.imgFile=me2.value.str;
										else if(seq==2) dh.title=unescapeColumn(me2.value.str);
										else if(seq==3) dh.content=unescapeColumn(me2.value.str);
										else if(seq==4){
											dh.url=me2.value.str;
											// The substring test looks anywhere in the URL:
											// "a?x=1" becomes "a?x=1&clientType=2", a URL that
											// already contains it is unchanged, and an empty URL
											// becomes "&clientType=2".
											if(dh.url.indexOf("clientType=2")==-1){
												dh.url=dh.url+"&clientType=2";
											}
										}
										else if(seq==5) dh.createTime=me2.value.str;
										else if(seq==6) dh.saveImgFile=me2.value.str;
										else if(seq==7) dh.state=(int)Double.parseDouble(me2.value.str);
										seq++;
									}
								}
								//马上下载
								if(dh.state==3||dh.state==1){
									int ret1=DownloadImgTask.loadPic(dh);
									if(ret1!=0||dh.bmp==null) dh.state=0;
								}
								// A newsID already present is dropped, even if its image was just
								// loaded above.
								if(Transaction.hashHomenews.get(dh.newsID)==null){
									DbInterface.addHomeNews(Transaction.homenewsList, dh);
									Transaction.hashHomenews.put(dh.newsID, dh);
								}
							}
						}
						finally {
							Transaction.homenewsLock.writeLock().unlock();
						}
					}
				}

				MyXml.freeMyXml(rootElement);
			}
		} catch (IOException | NumberFormatException e) {
			// Unlike the notice reader, failures here print a stack trace; the list keeps whatever
			// was added before the error.
			e.printStackTrace();
		}
		finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e1) {

			}
		}
	}

	//保存最近20条homenotice到文件中
	public static void saveDbhomenotice() {
		// Saves at most the first 20 entries of homenoticeList. That list is guarded by
		// homenewsLock, the same lock as the news list.
		StringBuilder sb=new StringBuilder(4096);
		FileWriter fw=null;
		int loopCnt=0;
		int flags=0;

		Transaction.homenewsLock.readLock().lock();
		sb.append("<Homenotice>");
		for(int i=0;i<Transaction.homenoticeList.size();i++){
			DbHomenews dh=Transaction.homenoticeList.get(i);
			sb.append("<line>");
			sb.append("<column>"+dh.newsID+"</column>");
			sb.append("<column>"+CommFuncs.utf8ToGbk(dh.imgFile)+"</column>");
			sb.append("<column>"+escapeColumn(CommFuncs.utf8ToGbk(dh.title))+"</column>");
			sb.append("<column>"+escapeColumn(CommFuncs.utf8ToGbk(dh.content))+"</column>");
			sb.append("<column>"+CommFuncs.utf8ToGbk(dh.url)+"</column>");
			sb.append("<column>"+dh.createTime+"</column>");
			String saveImgFile=""; 
			if(dh.saveImgFile!=null) saveImgFile=dh.saveImgFile;
			sb.append("<column>"+saveImgFile+"</column>");
			sb.append("<column>"+dh.state+"</column>");
			sb.append("</line>");
			flags=1;

			loopCnt+=1;
			if(loopCnt>=20) break;
		}
		sb.append("</Homenotice>");
		Transaction.homenewsLock.readLock().unlock();

		try {
			// A separate file from the news file, with root tag Homenotice; the line layout is the
			// same.
			fw=new FileWriter("/mnt/sdcard/ralvitec/JlhsHomenotice.cfg",false);
			if(flags==1) fw.write(sb.toString());
			fw.close();
			fw=null;
		} catch (IOException e1) {
		}
		finally {
			try {
				if(fw!=null) fw.close();
			}
			catch(Exception e) {

			}
		}
	}

	//从文件中读取内容存入到memory中homenotice中
	public static void readHomenotice() {
		// Mirrors readHomenews but reads the Homenotice file into homenoticeList and
		// hashHomenotice.
		File file=new File("/mnt/sdcard/ralvitec/JlhsHomenotice.cfg");
		BufferedReader br=null;
		StringBuilder sb=new StringBuilder(4096);
		ArrayList<MyXml.MyXmlElement> rootElement=new ArrayList<MyXml.MyXmlElement>();
		String strCfg="";

		try {
			br=new BufferedReader(new FileReader(file));
			String strTemp="";
			while((strTemp=br.readLine())!=null){
				sb.append(strTemp);
			}
			br.close();
			br=null;

			makeNoticelist: {
				strCfg=sb.toString();
				if(strCfg.length()<=0) break makeNoticelist;

				int ret=MyXml.parseMyXmlUtf(strCfg.getBytes(), rootElement);
				if(ret==0) {
					DbInterface di=new DbInterface();
					for(int i=0;i<rootElement.size();i++){
						MyXml.MyXmlElement me=rootElement.get(i);
						if(!me.name.str.equals("Homenotice")) continue;
						if(me.childList==null) continue;
						// The same homenewsLock is used, so loading notices blocks news readers
						// and writers too.
						Transaction.homenewsLock.writeLock().lock();
						try {
							for(int i1=0;i1<me.childList.size();i1++){
								MyXml.MyXmlElement me1=me.childList.get(i1);
								if(!me1.name.str.equals("line")) continue;
								if(me1.childList==null) continue;
								DbHomenews dh=di.new DbHomenews();
								int seq=0;
								for(int i2=0;i2<me1.childList.size();i2++){
									MyXml.MyXmlElement me2=me1.childList.get(i2);
									if(me2.name.str.equals("column")){
										if(seq==0) dh.newsID=(long)Double.parseDouble(me2.value.str);
										else if(seq==1) dh.imgFile=me2.value.str;
										else if(seq==2) dh.title=unescapeColumn(me2.value.str);
										else if(seq==3) dh.content=unescapeColumn(me2.value.str);
										else if(seq==4){
											dh.url=me2.value.str;
											// Appends clientType=2 to a stored URL that lacks it,
											// by the same substring rule as the news reader.
											if(dh.url.indexOf("clientType=2")==-1){
												dh.url=dh.url+"&clientType=2";
											}
										}
										else if(seq==5) dh.createTime=me2.value.str;
										else if(seq==6) dh.saveImgFile=me2.value.str;
										else if(seq==7) dh.state=(int)Double.parseDouble(me2.value.str);
										seq++;
									}
								}
								//马上下载
								if(dh.state==3||dh.state==1){
									int ret1=DownloadImgTask.loadPic(dh);
									if(ret1!=0||dh.bmp==null) dh.state=0;
								}
								// Deduplicates by newsID against hashHomenotice, separately from
								// the news hash table.
								if(Transaction.hashHomenotice.get(dh.newsID)==null){
									DbInterface.addHomeNews(Transaction.homenoticeList, dh);
									Transaction.hashHomenotice.put(dh.newsID, dh);
								}
							}
						}
						finally {
							Transaction.homenewsLock.writeLock().unlock();
						}
					}
				}

				MyXml.freeMyXml(rootElement);
			}
		} catch (IOException | NumberFormatException e) {

		}
		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e1) {

				}
			}
		}
	}

	/**
	 * Used for both home news and home notices; every field except bmp is written to the .cfg
	 * files.
	 */
	public class DbHomenews{
		public long newsID=0;						//新闻ID
		public String imgFile="";					//图片文件
		public String title="";						//标题
		public String content="";					//内容
		public String url="";						//网站
		public String createTime="";				//生成时间
		
		public String saveImgFile="";				//保存的文件名
		public int state=0;							//状态
		/**
		 * Checked right after DownloadImgTask.loadPic to decide whether the load worked; it is
		 * never saved.
		 */
		public Bitmap bmp=null;						//临时
		
	}
	
	//按生成时间从新到旧插入
	public static void addHomeNews(ArrayList<DbHomenews> newsList,DbHomenews dh) {
		// Same newest-first insert as addDbNotice but keyed on createTime: it goes before the
		// first entry whose createTime sorts lower as a string, equal times are appended after
		// existing ones, and the order is right only with fixed-width time strings.
		String rowTime="";
		int flags=0;

		for(int i=0;i<newsList.size();i++){
			rowTime=newsList.get(i).createTime;
			if(rowTime.compareTo(dh.createTime)<0){
				newsList.add(i, dh);
				flags=1;
				break;
			}
		}
		if(flags==0){
			newsList.add(dh);
		}
	}
}
