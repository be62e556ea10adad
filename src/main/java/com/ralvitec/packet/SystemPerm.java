/*
 * Builds a static lookup table of menu permission entries keyed by the decimal string of each
 * permission code. initSystemPerm registers each main menu, which has an empty URL and an icon
 * file, and then its submenus, which have a relative page URL and no icon. addSystemPerm turns
 * relative URLs into absolute ones using urlPrev at insertion time, so urlPrev must be set before
 * initSystemPerm runs. Both hashPerm and urlPrev are shared static state.
 */
package com.ralvitec.packet;

import java.util.Hashtable;

/************************
 * 系统权限主信息
 */
public class SystemPerm {
	/**
	 * Read only when an entry is added, so changing it later leaves URLs that are already stored
	 * unchanged.
	 */
	public static String urlPrev = "http://server.example:8080/";
	/**
	 * Keys are the code rendered as a String, for example 30001 becomes "30001". Hashtable is
	 * synchronized and rejects null keys and values.
	 */
	public static Hashtable<String,SystemPerm>hashPerm = new Hashtable<String,SystemPerm>();

	/*************************
	 * 权限编号  long
	 */
	public long permMenuCode = 0;
	
	/************************
	 * 菜单名称string32
	 */
	public String menuName   = "";
	
	/***********************
	 * URL string
	 */
	public String url        = "";
	
	/**********************************************************
	 * 默认图片文件名称
	 */
	public String imgFile    = "";

	/**********************************************************
	 * 加入一个权限
	 */
	public static int addSystemPerm (long permMenuCode,String menuName,String url,String imgFile) {		
		SystemPerm s = new SystemPerm();
		s.permMenuCode = permMenuCode;
		s.menuName = menuName;
		// 相对地址加上服务器前缀
		if (url != null && url.length() > 0 && !url.startsWith("http://")) {
			s.url = urlPrev + url;
		} else {
			s.url = url;
		}
		s.imgFile = imgFile;
		
		// Adding a code that is already present replaces the earlier entry without warning.
		hashPerm.put(""+permMenuCode, s);
		// Every path returns 0, so the result carries no status.
		return 0;
	}
	
	/******************************************************************************************************
	 * 
	 * 把所有的权限加入到全局hash表中,主菜单的URL为空
	 */
	public static void initSystemPerm () {
		/**************************
		 * 规定，
		 * 主菜单为 **000(段码+000)     次级菜单编号为相应主菜单段码加流水号
		 */
		addSystemPerm(30000L, "成绩管理", "", "examscore_main.png"); // 成绩管理
			// The int literal widens to long and produces the same key as a long literal would.
			// The submenu code is the segment code plus a serial number, so 30001 / 1000 = 30 maps
			// it to main menu 30000.
			addSystemPerm(30001, "成绩查询", "searchExamScore.jsp", ""); // 成绩查询
			addSystemPerm(30002, "排名查询", "searchExamScoreRank.jsp", ""); // 排名查询
		
		addSystemPerm(31000L, "考务管理", "", "exammanage_main.png"); // 考务管理
			addSystemPerm(31002, "学生报名", "studentRegisterExam.jsp", ""); // 学生报名
			
		addSystemPerm(32000L, "课表管理", "", "classcourse_main.png"); // 课表管理
			addSystemPerm(32001, "我的课表", "myClassCourse.jsp", ""); // 自己的课表
			addSystemPerm(32002, "课表查询", "searchClassCourse.jsp", ""); // 课表查询
		
		addSystemPerm(34000L, "作业管理", "", "homework_main.png"); // 作业管理
			addSystemPerm(34001, "不交作业", "noneHomeworkManage.jsp", ""); // 不交作业管理
			addSystemPerm(34002, "不交作业查询", "searchNoneHomework.jsp", ""); // 不交作业查询
		
		addSystemPerm(38000L, "家校通", "", "fsc_main.png"); // 家校通
			addSystemPerm(38001, "全校通知", "fscAllNotice.jsp", ""); // 全校通知
			addSystemPerm(38002, "年级通知", "fscGradeNotice.jsp", ""); // 年级通知
			addSystemPerm(38003, "班级通知", "fscClassNotice.jsp", ""); // 班级通知
			addSystemPerm(38004, "个人通知", "fscPersonalNotice.jsp", ""); // 个人通知
			
		addSystemPerm(39000L, "公告通知", "", "noticedll_main.png"); // 公告通知
			// This entry reuses the name of 38001, but the codes differ, so both entries are kept.
			addSystemPerm(39001, "全校通知", "noticeAllNotice.jsp", ""); // 全校通知
			addSystemPerm(39002, "年级通知", "noticeGradeNotice.jsp", ""); // 年级通知
			addSystemPerm(39003, "班级通知", "noticeClassNotice.jsp", ""); // 班级通知
			addSystemPerm(39004, "部门通知", "noticeDepartmentNotice.jsp", ""); // 部门通知
			addSystemPerm(39005, "个人通知", "noticePersonalNotice.jsp", ""); // 个人通知
			addSystemPerm(39006, "组通知", "noticeGroupNotice.jsp", ""); // 组通知
			addSystemPerm(39007, "通知查询", "searchNotice.jsp", ""); // 通知查询
		
		addSystemPerm(40000L, "选修课", "", "electivecourse_main.png"); // 选修课
			// Serial numbers need not start at 1. Here 40005 still falls under segment 40000
			// because 40005 / 1000 = 40.
			addSystemPerm(40005, "学生报名", "studentRegisterElectiveCourse.jsp", ""); // 学生报名
			addSystemPerm(40006, "我的选修课", "myElectiveCourse.jsp", ""); // 我的选修课
		addSystemPerm(42000L, "社团", "", "clubdll_main.png"); // 社团
			addSystemPerm(42005, "学生报名", "studentRegisterClub.jsp", ""); // 学生报名
			addSystemPerm(42006, "我的社团", "myClub.jsp", ""); // 我的社团		
		addSystemPerm(49000L, "招生报名", "", "enrollment_main.png"); // 招生报名
			addSystemPerm(49001, "报名", "addEnrollment.jsp", ""); // 报名
			addSystemPerm(49002, "修改资料", "editEnrollment.jsp", ""); // 修改资料
		addSystemPerm(50000L, "工资管理", "", "wagemanage_main.png"); // 工资管理
			addSystemPerm(50001, "工资查询", "searchWage.jsp", ""); // 工资查询
			addSystemPerm(50003, "财务查询", "financeSearchWage.jsp", ""); // 财务查询
		addSystemPerm(52000L, "加班管理", "", "workovertime_main.png"); // 加班管理
			addSystemPerm(52001, "加班查询", "searchWorkOvertime.jsp", ""); // 加班查询
			addSystemPerm(52002, "上报加班", "requestWorkOvertime.jsp", ""); // 上报加班
			addSystemPerm(52003, "领导审核", "auditWorkOvertime.jsp", ""); // 领导审核
			addSystemPerm(52004, "专人审核", "specWorkOvertime.jsp", ""); // 专人审核
			addSystemPerm(52005, "财务报表", "financeWorkOvertime.jsp", ""); // 财务报表
		addSystemPerm(54000L, "待办事宜", "", "routeplan_main.png"); // 待办事宜
			// This entry has the same name as its main menu 54000 and is a separate entry only
			// because its key differs.
			addSystemPerm(54001, "待办事宜", "routePlanManage.jsp", ""); // 待办事宜	
		addSystemPerm(56000L, "公车管理", "", "schoolcar_main.png"); // 公车管理
			addSystemPerm(56001, "申请用车", "requestSchoolCar.jsp", ""); // 申请用车
			addSystemPerm(56002, "审核用车", "auditSchoolCar.jsp", ""); // 审核用车
			addSystemPerm(56003, "安排用车", "planSchoolCar.jsp", ""); // 安排用车
			addSystemPerm(56004, "申请查询", "searchSchoolCarRequest.jsp", ""); // 申请查询
			addSystemPerm(56005, "用车查询", "searchSchoolCarUsed.jsp", ""); // 用车查询
		// Segment 99 sits far from the others. The codes only need to be unique because the table
		// is keyed, not ordered.
		addSystemPerm(99000L, "用户设置", "", "userset_main.png"); // 用户设置
			addSystemPerm(99003, "修改信息", "modifySelfBaseInfo.jsp", ""); // 修改信息
			addSystemPerm(99004, "修改密码", "modifySelfPwd.jsp", ""); // 修改密码
	}	
	
}
