/*
 * Holds the column names, table names and CREATE and DROP statements for the local SQLite schema.
 * The statements are built by concatenating the column constants, so queries and table definitions
 * always use the same names. Three tables are defined: dynamics, comments and messages. The user
 * column names below have no table statement here. The create strings use "if not exists" and the
 * drop strings "if exists", so running either twice does not fail. The open helper runs the create
 * strings on first use, and on upgrade runs the drop strings followed by the create strings.
 */
package com.belnovan.data;

public class DbSql {
	
//  -----------------------------表_列---------------------------------------//	
    
    /*****************************
     * 用户表相关信息
     ****************************/
    public final static class USER_COLUMNS {
    	
    	/**
    	 * Column name strings only; none of the statements in this class uses them.
    	 */
    	public static final String CHARACTOR = "charactor";
    	public static final String FAMILY_ID = "familyId";
    	public static final String SQS_ARN = "sqsArn";
    	public static final String QUEUE_URL = "queueUrl";
    	public static final String AVATAR_URL = "avatarUrl";
    	public static final String PASS_WORD = "passWord";
    	public static final String GENDER = "gender";
    	public static final String NICK_NAME = "nickName";
    	public static final String EMAIL = "email";
    	public static final String USER_NAME = "userName";
    	
    }
    
    /*********************************
     * family_dynamic_db 表列
     ********************************/
    public final static class DYNAMIC_COLUMNS {
    	
    	/**
    	 * Local row id, filled by autoincrement. It is separate from GID, which FBDataBase
    	 * compares together with FAMILY_ID to detect duplicates.
    	 */
    	public static final String ID = "id";
    	/**
    	 * Declared integer not null, so an insert without it fails. The comment table's
    	 * DYNAMIC_GID uses the same name, which is how a comment points at its dynamic.
    	 */
    	public static final String GID = "dynamicGid";
    	public static final String CONTENT = "content";
    	public static final String IS_PUBLIC = "isPublic";
    	public static final String IMG_URL = "imgUrl";
    	public static final String IMG_PATH = "imgPath";
    	public static final String DYNAMIC_TYPE = "dynamicType";
    	/**
    	 * Declared text; the dynamics read sorts on it in descending order to pick each page.
    	 */
    	public static final String UPDATE_TIME = "updateTime";
    	public static final String AVATAR_URL = "avatarUrl";
    	public static final String PUBLISH_NAME = "publishName";
    	public static final String PUBLISH_ID = "publishId";
    	/**
    	 * Declared integer while FBDataBase binds and reads it as a string. SQLite applies numeric
    	 * affinity to the bound value when comparing, so "7" matches a stored 7.
    	 */
    	public static final String FAMILY_ID = "familyId";
    	/**
    	 * Read back with getInt; a NULL value comes back as 0.
    	 */
    	public static final String COMMENT_NUM = "commentNum";
    	
    }
    
    
    public final static class MESSAGE_COLUMNS {
    	
    	public static final String ID = "id";
    	public static final String MSG_TYPE = "msg_type";
    	public static final String MSG_BODY = "msg_body";
    	public static final String ADD_TIME = "add_time";
    	public static final String MSG_STATE = "msg_state";
    }
    
    /*******************************
     * 评论DB
     ******************************/
    public final static class COMMENT_DB_COLUMSN {
        
        public static final String ID = "id";
        public static final String AVATAR_URL = "avatarUrl";
        public static final String DYNAMIC_GID = "dynamicGid";
        /**
         * Together with DYNAMIC_GID this forms the duplicate-check key for comments. In the
         * comment table both columns, as well as PUBLISH_ID and PUBLISH_NAME, are declared not
         * null, so an insert missing any of them fails.
         */
        public static final String GID = "commentGid";
        public static final String PUBLISH_ID = "publishId";
        public static final String PUBLISH_NAME = "publishName";
        public static final String COMMENT_CONTENT = "commentContent";
        /**
         * Declared text. readComments filters on it with <= and sorts it in descending order.
         */
        public static final String ADD_TIME = "addTime";
    }
    
    
    
    


//  -----------------------------表名---------------------------------------//	
    
    /**************************************
     * 动态DB
     *************************************/
    public final static String FAMILY_DYNAMIC_TABLE_NAME = "family_dynamic_db";
    
    /*************************************
     * 评论DB
     *************************************/
    public final static String COMMENT_TABLE_NAME = "comment_db";
    
    /**
     * Created and dropped together with the other two tables.
     */
    public final static String MESSAGE_TABLE = "message_db";
    
   
   
    
//	---------------------------------------新建表-------------------------------------------//
    /*************************************
     * 新建动态DB
     ************************************/
    public final static String CREATE_DYNAMIC_DB = "create table if not exists " + FAMILY_DYNAMIC_TABLE_NAME + " ( "
        + DYNAMIC_COLUMNS.ID + " integer primary key autoincrement, "
        + DYNAMIC_COLUMNS.GID + " integer not null, "
        + DYNAMIC_COLUMNS.CONTENT + " text, "
        + DYNAMIC_COLUMNS.IS_PUBLIC + " isPublic integer, "
        + DYNAMIC_COLUMNS.IMG_URL + "  text, "
        + DYNAMIC_COLUMNS.IMG_PATH + " text, "
        + DYNAMIC_COLUMNS.DYNAMIC_TYPE + " text, "
        + DYNAMIC_COLUMNS.UPDATE_TIME + " text, "
        + DYNAMIC_COLUMNS.AVATAR_URL + " text, "
        + DYNAMIC_COLUMNS.PUBLISH_NAME + " text, "
        + DYNAMIC_COLUMNS.PUBLISH_ID + " text, "
        + DYNAMIC_COLUMNS.FAMILY_ID + " integer,"
        + DYNAMIC_COLUMNS.COMMENT_NUM + " integer)";
    
    /***************************************
     * 创建 评论DB  
     **************************************/
    public final static String CREATE_COMMENT_DB = "create table if not exists " + COMMENT_TABLE_NAME + " ( "
        + COMMENT_DB_COLUMSN.ID + " integer primary key autoincrement, "
        + COMMENT_DB_COLUMSN.GID + " integer not null, "
        + COMMENT_DB_COLUMSN.DYNAMIC_GID + " integer not null, "
        + COMMENT_DB_COLUMSN.PUBLISH_ID + " text not null, "
        + COMMENT_DB_COLUMSN.PUBLISH_NAME + " text not null, "
        + COMMENT_DB_COLUMSN.COMMENT_CONTENT + " text, "
        + COMMENT_DB_COLUMSN.AVATAR_URL + " text, "
        + COMMENT_DB_COLUMSN.ADD_TIME + " text)";
    
    /******************************************
     * 新建消息表
     ******************************************/
    public final static String CREATE_MSG_DB = "create table if not exists " + MESSAGE_TABLE + " ( "
            + MESSAGE_COLUMNS.ID + " integer primary key autoincrement, "
            + MESSAGE_COLUMNS.MSG_TYPE + " text, "
            + MESSAGE_COLUMNS.MSG_BODY + " text, "
            + MESSAGE_COLUMNS.ADD_TIME + " text, "
            + MESSAGE_COLUMNS.MSG_STATE + " text)";
    
//-----------------------------------删除表--------------------------------------------------//	
    
    
    
    /*********************************************
     * 删除动态表
     *********************************************/
    public final static String DROP_DYNAMIC_DB = "drop table if exists " + FAMILY_DYNAMIC_TABLE_NAME + ";";
    
    
    /*********************************************
     * 删除评论表
     ********************************************/
    public final static String DROP_COMMENT_DB = "drop table if exists " + COMMENT_TABLE_NAME + ";";
    
    
    /*********************************************
     * 删除消息
     ********************************************/
    public final static String DROP_MSG_DB = "drop table if exists " + MESSAGE_TABLE + ";";
    
    

}
