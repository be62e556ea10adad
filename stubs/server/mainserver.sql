-- Data of the MainServer stand-in (stubs/server/mainserver/MainServer.java), loaded at its start
-- into H2 in MODE=Oracle, so that the SQL the app sends runs unchanged.
CREATE SCHEMA dbuser;

CREATE TABLE dbuser.t_user (
  user_id NUMBER PRIMARY KEY, account VARCHAR2(32) UNIQUE, pwd VARCHAR2(32), user_name VARCHAR2(32),
  user_type NUMBER, certificate VARCHAR2(32), phone VARCHAR2(32), sex NUMBER,
  parent_user_id NUMBER, child_user_id NUMBER);
INSERT INTO dbuser.t_user VALUES (1, 'guest', 'GUEST_PASSWORD', '访客', 0, '', '', 0, 0, 0);
INSERT INTO dbuser.t_user VALUES (2, 'zhangsan', 'zs123456', '张三', 2, 'T2016001', '13800000002', 1, 0, 0);
INSERT INTO dbuser.t_user VALUES (3, 'wangls', 'wl123456', '王老师', 2, 'T2016002', '13800000003', 2, 0, 0);

CREATE TABLE dbuser.t_perm_menu (menu_code NUMBER PRIMARY KEY, menu_name VARCHAR2(64), url VARCHAR2(256));
INSERT INTO dbuser.t_perm_menu VALUES (30000, '成绩管理', '');
INSERT INTO dbuser.t_perm_menu VALUES (30001, '成绩查询', 'searchExamScore.jsp');
INSERT INTO dbuser.t_perm_menu VALUES (30002, '排名查询', 'searchExamScoreRank.jsp');
INSERT INTO dbuser.t_perm_menu VALUES (30009, '历年成绩', 'searchOldExamScore.jsp');
INSERT INTO dbuser.t_perm_menu VALUES (38000, '家校通', '');
INSERT INTO dbuser.t_perm_menu VALUES (38001, '全校通知', 'fscAllNotice.jsp');
INSERT INTO dbuser.t_perm_menu VALUES (38004, '个人通知', 'fscPersonalNotice.jsp');
INSERT INTO dbuser.t_perm_menu VALUES (99000, '用户设置', '');
INSERT INTO dbuser.t_perm_menu VALUES (99004, '修改密码', 'modifySelfPwd.jsp');

-- the image of a menu for each client system (2: Android)
CREATE TABLE dbuser.t_perm_menu_img (menu_code NUMBER, system_code NUMBER, img_file VARCHAR2(64));
INSERT INTO dbuser.t_perm_menu_img VALUES (30000, 2, 'examscore_main.png');
INSERT INTO dbuser.t_perm_menu_img VALUES (38000, 2, 'fsc_main.png');
INSERT INTO dbuser.t_perm_menu_img VALUES (99000, 2, 'userset_main.png');

CREATE TABLE dbuser.t_user_systemmenu (
  user_id NUMBER, system_code NUMBER, menu_code NUMBER, parent_menu_code NUMBER, menu_seq NUMBER);
INSERT INTO dbuser.t_user_systemmenu VALUES (2, 2, 38000, 0, 2);
INSERT INTO dbuser.t_user_systemmenu VALUES (2, 2, 30000, 0, 1);
INSERT INTO dbuser.t_user_systemmenu VALUES (2, 2, 99000, 0, 9);
INSERT INTO dbuser.t_user_systemmenu VALUES (2, 2, 30002, 30000, 2);
INSERT INTO dbuser.t_user_systemmenu VALUES (2, 2, 30001, 30000, 1);
INSERT INTO dbuser.t_user_systemmenu VALUES (2, 2, 30009, 30000, 3);
INSERT INTO dbuser.t_user_systemmenu VALUES (2, 2, 38001, 38000, 1);
INSERT INTO dbuser.t_user_systemmenu VALUES (2, 2, 38004, 38000, 2);
INSERT INTO dbuser.t_user_systemmenu VALUES (2, 2, 99004, 99000, 1);
-- a menu of the PC client (system 1), which the app doesn't ask for
INSERT INTO dbuser.t_user_systemmenu VALUES (2, 1, 50000, 0, 3);

CREATE TABLE dbuser.t_user_pushtag (user_id NUMBER, tag VARCHAR2(32));
INSERT INTO dbuser.t_user_pushtag VALUES (2, 'teacher');
INSERT INTO dbuser.t_user_pushtag VALUES (2, 'grade2016');

CREATE TABLE dbuser.t_notice_type (notice_type NUMBER PRIMARY KEY, name VARCHAR2(32), transaction NUMBER);
INSERT INTO dbuser.t_notice_type VALUES (1, '通知', 1);
INSERT INTO dbuser.t_notice_type VALUES (2, '会议', 1);
INSERT INTO dbuser.t_notice_type VALUES (5, '待办事宜', 54);
INSERT INTO dbuser.t_notice_type VALUES (7, '成绩', 30);
INSERT INTO dbuser.t_notice_type VALUES (17, '新闻', 1);

CREATE TABLE dbuser.t_notice (
  notice_id NUMBER PRIMARY KEY, user_id NUMBER, notice_type NUMBER, title VARCHAR2(128), content VARCHAR2(512));
-- state: 0 not yet delivered, 1 delivered and unread, 2 read, 99 deleted
CREATE TABLE dbuser.t_notice_user (
  notice_id NUMBER, user_id NUMBER, client_type NUMBER, state NUMBER,
  should_notice_time TIMESTAMP, send_time TIMESTAMP, read_time TIMESTAMP);

INSERT INTO dbuser.t_notice VALUES (101, 3, 2, '教研会议', '周五下午三点在三楼会议室开教研会');
INSERT INTO dbuser.t_notice VALUES (102, 3, 7, '期中成绩已发布', '高一期中考试成绩已发布，请查看');
INSERT INTO dbuser.t_notice VALUES (103, 3, 17, '校园新闻', 'http://www.portal.example/news.jsp?id=103');
INSERT INTO dbuser.t_notice_user VALUES (101, 2, 2, 0, TIMESTAMP '2016-11-10 08:00:00', NULL, NULL);
INSERT INTO dbuser.t_notice_user VALUES (102, 2, 2, 0, TIMESTAMP '2016-11-09 08:00:00', NULL, NULL);
INSERT INTO dbuser.t_notice_user VALUES (103, 2, 2, 0, TIMESTAMP '2016-11-08 08:00:00', NULL, NULL);

INSERT INTO dbuser.t_notice VALUES (201, 3, 1, '通知一', '十月的第一条通知');
INSERT INTO dbuser.t_notice VALUES (202, 3, 1, '通知二', '十月的第二条通知');
INSERT INTO dbuser.t_notice VALUES (203, 3, 5, '待办三', '十月的第三条待办');
INSERT INTO dbuser.t_notice VALUES (204, 3, 1, '通知四', '十月的第四条通知');
INSERT INTO dbuser.t_notice VALUES (205, 3, 2, '会议五', '十月的第五次会议');
INSERT INTO dbuser.t_notice VALUES (206, 3, 1, '通知六', '十月的第六条通知');
INSERT INTO dbuser.t_notice VALUES (207, 3, 7, '成绩七', '十月的第七次成绩');
INSERT INTO dbuser.t_notice VALUES (208, 3, 1, '通知八', '十月的第八条通知');
INSERT INTO dbuser.t_notice VALUES (209, 3, 1, '通知九', '十月的第九条通知');
INSERT INTO dbuser.t_notice VALUES (210, 3, 1, '通知十', '十月的第十条通知');
INSERT INTO dbuser.t_notice VALUES (211, 3, 1, '通知十一', '九月的第一条通知');
INSERT INTO dbuser.t_notice VALUES (212, 3, 1, '通知十二', '九月的第二条通知');
INSERT INTO dbuser.t_notice VALUES (213, 3, 1, '已删除的通知', '九月删除的通知');
INSERT INTO dbuser.t_notice_user VALUES (201, 2, 2, 1, TIMESTAMP '2016-10-31 08:00:00', TIMESTAMP '2016-10-31 08:00:05', NULL);
INSERT INTO dbuser.t_notice_user VALUES (202, 2, 2, 2, TIMESTAMP '2016-10-28 08:00:00', TIMESTAMP '2016-10-28 08:00:05', TIMESTAMP '2016-10-28 09:00:00');
INSERT INTO dbuser.t_notice_user VALUES (203, 2, 2, 2, TIMESTAMP '2016-10-25 08:00:00', TIMESTAMP '2016-10-25 08:00:05', TIMESTAMP '2016-10-25 09:00:00');
INSERT INTO dbuser.t_notice_user VALUES (204, 2, 2, 1, TIMESTAMP '2016-10-22 08:00:00', TIMESTAMP '2016-10-22 08:00:05', NULL);
INSERT INTO dbuser.t_notice_user VALUES (205, 2, 2, 2, TIMESTAMP '2016-10-19 08:00:00', TIMESTAMP '2016-10-19 08:00:05', TIMESTAMP '2016-10-19 09:00:00');
INSERT INTO dbuser.t_notice_user VALUES (206, 2, 2, 2, TIMESTAMP '2016-10-16 08:00:00', TIMESTAMP '2016-10-16 08:00:05', TIMESTAMP '2016-10-16 09:00:00');
INSERT INTO dbuser.t_notice_user VALUES (207, 2, 2, 2, TIMESTAMP '2016-10-13 08:00:00', TIMESTAMP '2016-10-13 08:00:05', TIMESTAMP '2016-10-13 09:00:00');
INSERT INTO dbuser.t_notice_user VALUES (208, 2, 2, 2, TIMESTAMP '2016-10-10 08:00:00', TIMESTAMP '2016-10-10 08:00:05', TIMESTAMP '2016-10-10 09:00:00');
INSERT INTO dbuser.t_notice_user VALUES (209, 2, 2, 2, TIMESTAMP '2016-10-07 08:00:00', TIMESTAMP '2016-10-07 08:00:05', TIMESTAMP '2016-10-07 09:00:00');
INSERT INTO dbuser.t_notice_user VALUES (210, 2, 2, 2, TIMESTAMP '2016-10-04 08:00:00', TIMESTAMP '2016-10-04 08:00:05', TIMESTAMP '2016-10-04 09:00:00');
INSERT INTO dbuser.t_notice_user VALUES (211, 2, 2, 2, TIMESTAMP '2016-09-20 08:00:00', TIMESTAMP '2016-09-20 08:00:05', TIMESTAMP '2016-09-20 09:00:00');
INSERT INTO dbuser.t_notice_user VALUES (212, 2, 2, 2, TIMESTAMP '2016-09-10 08:00:00', TIMESTAMP '2016-09-10 08:00:05', TIMESTAMP '2016-09-10 09:00:00');
INSERT INTO dbuser.t_notice_user VALUES (213, 2, 2, 99, TIMESTAMP '2016-09-05 08:00:00', TIMESTAMP '2016-09-05 08:00:05', TIMESTAMP '2016-09-05 09:00:00');

-- news_type 1: home news, 2: home notice
CREATE TABLE dbuser.t_home_news (
  news_id NUMBER PRIMARY KEY, news_type NUMBER, img_file VARCHAR2(256), title VARCHAR2(128),
  content VARCHAR2(512), url VARCHAR2(256), create_time TIMESTAMP);
INSERT INTO dbuser.t_home_news VALUES (1, 1, 'http://www.portal.example/images/news1.png', '运动会圆满闭幕', '第三十届校运动会圆满闭幕', 'http://www.portal.example/news.jsp?id=1', TIMESTAMP '2016-11-05 10:00:00');
INSERT INTO dbuser.t_home_news VALUES (2, 1, 'http://www.portal.example/images/news2.png', '科技节开幕', '第十届科技节今天开幕', 'http://www.portal.example/news.jsp?id=2', TIMESTAMP '2016-11-03 10:00:00');
INSERT INTO dbuser.t_home_news VALUES (3, 1, 'http://www.portal.example/images/news3.png', '图书馆新书上架', '图书馆本周上架新书三百册', 'http://www.portal.example/news.jsp?id=3', TIMESTAMP '2016-11-01 10:00:00');
INSERT INTO dbuser.t_home_news VALUES (11, 2, 'http://www.portal.example/images/notice1.png', '期末考试安排', '期末考试定于一月中旬举行', 'http://www.portal.example/notice.jsp?id=11', TIMESTAMP '2016-11-04 09:00:00');
INSERT INTO dbuser.t_home_news VALUES (12, 2, 'http://www.portal.example/images/notice2.png', '寒假放假通知', '寒假自一月二十日起', 'http://www.portal.example/notice.jsp?id=12', TIMESTAMP '2016-11-02 09:00:00');
INSERT INTO dbuser.t_home_news VALUES (13, 2, 'http://www.portal.example/images/default.jpg', '家长会通知', '本周六上午召开家长会', 'http://www.portal.example/notice.jsp?id=13', TIMESTAMP '2016-10-30 09:00:00');

CREATE ALIAS dbuser.fun_get_permmenuimgfile FOR 'mainserver.MainServer.funGetPermMenuImgFile';
CREATE ALIAS dbuser.fun_get_username FOR 'mainserver.MainServer.funGetUserName';
