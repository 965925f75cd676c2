/*
 * Stores dynamics and comments in the shared local database and reads them back page by page. It
 * builds selections, sort orders and page limits on top of AbstractDb's insert, exists and query
 * helpers. Each insert first checks for a row with the same gid pair, and if one exists it reports
 * success without writing. Each read passes an IQueryCallBack that turns the open cursor into
 * model objects and sends the list to a remote callback. The boolean a read returns only tells
 * whether that page had any rows.
 */
package com.belnovan.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;

import com.belnovan.data.DbSql.COMMENT_DB_COLUMSN;
import com.belnovan.data.DbSql.DYNAMIC_COLUMNS;
import com.belnovan.event.ICommentListCallBack;
import com.belnovan.event.IDynamicItemListCallBack;
import com.belnovan.ui.activity.home.Comment;
import com.belnovan.ui.activity.home.DynamicItem;
import com.belnovan.util.FBLog;

import java.util.ArrayList;
import java.util.List;

public class FBDataBase extends AbstractDb {
	
//  --------------------------------------属性------------------------------------------------//

/*******************************
 * 1. 每次访问数据库返回的数据条数
 *******************************/
	public static final int ONE_PAGE_SIZE = 10;

/*******************************
 * 2. 是否打印日志
 *******************************/
	private final boolean isLog = true;

/*******************************
 * 3. Log的TAG
 *******************************/
	private final String LOGTAG = "FBDataBase";

/*******************************
 * 4. 动态表字段集
 *******************************/
	private final String[] dynamicColumns = {
			DYNAMIC_COLUMNS.AVATAR_URL, DYNAMIC_COLUMNS.COMMENT_NUM, DYNAMIC_COLUMNS.CONTENT,
			DYNAMIC_COLUMNS.DYNAMIC_TYPE, DYNAMIC_COLUMNS.FAMILY_ID, DYNAMIC_COLUMNS.GID,
			DYNAMIC_COLUMNS.ID, DYNAMIC_COLUMNS.IMG_PATH, DYNAMIC_COLUMNS.IMG_URL,
			DYNAMIC_COLUMNS.IS_PUBLIC, DYNAMIC_COLUMNS.PUBLISH_ID, DYNAMIC_COLUMNS.PUBLISH_NAME,
			DYNAMIC_COLUMNS.UPDATE_TIME
	};
	
	
/*******************************
 * 5. 评论表字段集
 *******************************/
	private final String[] commentColumns = 
	    {
	    COMMENT_DB_COLUMSN.ADD_TIME, 
	    COMMENT_DB_COLUMSN.AVATAR_URL, 
	    COMMENT_DB_COLUMSN.COMMENT_CONTENT, 
	    COMMENT_DB_COLUMSN.DYNAMIC_GID, 
	    COMMENT_DB_COLUMSN.GID, 
	    COMMENT_DB_COLUMSN.ID, 
	    COMMENT_DB_COLUMSN.PUBLISH_ID, 
	    COMMENT_DB_COLUMSN.PUBLISH_NAME
	    };
	
//  -----------------------------------构造_析构---------------------------------------------//
	
	public FBDataBase(Context context) {

		// A null context leaves the helper unset, and every insert and read then returns false.
		super(context);
	}

//  ---------------------------------------成员方法----------------------------------------------//

	/*****************************
	 * @param dItem
	 * @return
	 ****************************/
	public boolean insertDynamicItem(final DynamicItem dItem) {
		
		boolean bret = false;
		
		try {
			
			// A null item returns false without touching the database.
			if (dItem != null) {
				
				// Duplicates are matched on gid and family together. The same gid under another
				// family is stored as a new row.
				if (isDynamicIdExist(dItem.getDynamicId(), dItem.getmFamilyId())) {
					
					FBLog.d(isLog, LOGTAG, "本地已存在该条动态：" + dItem.toString());
					
					// An existing row counts as success, so inserting the same item twice gives
					// true both times.
					bret = true;
					
				} else {
					
					// The values must carry the dynamicGid column, which the table declares not
					// null; without it the insert fails and false is returned.
					ContentValues insertValues = dItem.toContentValues();
					
					bret = super.insert(DbSql.FAMILY_DYNAMIC_TABLE_NAME, null, insertValues);
					
				}
				
			}
			
		} catch (Exception e) {

			FBLog.e(e);
		}

		return bret;
	}
    
    /********************************
     * @param comment
     * @return
     *******************************/
    public boolean insertComment(Comment comment) {
        
        boolean bret = false;
        
        try {
            
            if (comment != null) {
                
                // Comments are matched on their own gid plus the gid of their dynamic.
                if (isCommentExist(comment.getCommentId(), comment.getDynamicId())) {
                    
                    FBLog.d(isLog, LOGTAG, "本地已存在该条评论：" + comment.toString());
                    
                    bret = true;
                    
                } else {
                    
                    ContentValues insertValues = comment.toContentValue();
                    
                    bret = super.insert(DbSql.COMMENT_TABLE_NAME, null, insertValues);
                    
                }
                
            }
            
        } catch (Exception e) {

            FBLog.e(e);
        }

        return bret;
        
    }
    
    /**************************
     * @param dynamicId
     * @param familyId
     * @return
     *************************/
    private boolean isDynamicIdExist(String dynamicId, String familyId) {
        
        // Builds "dynamicGid=? and familyId=?". Android rejects a null bind argument with an
        // IllegalArgumentException, which isExist logs and turns into false, so a null id skips
        // the duplicate check and the insert is attempted.
        String selection = DYNAMIC_COLUMNS.GID + "=? and " + DYNAMIC_COLUMNS.FAMILY_ID + "=?";
        
        String[] selectionArgs = {dynamicId, familyId};
        
        // Only one column is fetched because only the existence of a row matters.
        return super.isExist(DbSql.FAMILY_DYNAMIC_TABLE_NAME, new String[] { DYNAMIC_COLUMNS.GID }, selection, selectionArgs);
    }
    
    /*****************************
     * @param commentId
     * @param dynamicId
     * @return
     ****************************/
    private boolean isCommentExist(String commentId, String dynamicId) {
        
        // Builds "commentGid=? and dynamicGid=?"; a null id behaves as in isDynamicIdExist.
        String selection = COMMENT_DB_COLUMSN.GID + "=? and " + COMMENT_DB_COLUMSN.DYNAMIC_GID + "=?";
        
        String[] selectionArgs = {commentId, dynamicId};
        
        return super.isExist(DbSql.COMMENT_TABLE_NAME, new String[] { COMMENT_DB_COLUMSN.GID }, selection, selectionArgs);
    }
    
    /******************************
     * @param startTime
     * @param dynamicId
     * @param callBack
     * @return
     *****************************/
    public boolean readComments(long startTime, String dynamicId, final ICommentListCallBack callBack) {
        
        boolean bret = false;
        
        try {
            
            // For example, startTime 1500 and dynamic "42" give "addTime<=? and dynamicGid=?" with
            // the arguments {"1500", "42"}.
            String selection = COMMENT_DB_COLUMSN.ADD_TIME + "<=?" + " and " + COMMENT_DB_COLUMSN.DYNAMIC_GID + "=?";
            
            String[] selectionArgs = {String.valueOf(startTime), dynamicId};
            
            // Descending order plus the ten-row limit returns the latest rows not after startTime,
            // newest first. Because <= is inclusive, a request that starts at the oldest time
            // already returned gets that row again.
            String orderBy = COMMENT_DB_COLUMSN.ADD_TIME + " desc";
            
            String limit = String.valueOf(ONE_PAGE_SIZE);
            
            IQueryCallBack queryCallBack = new IQueryCallBack() {
                
                @Override
                public boolean onQueryComplete(Cursor cursor) {
                    
                    boolean bret = false;
                    
                    if (cursor != null) {
                        
                        // Null when the cursor has no rows.
                        List<Comment> retList = getCommentsFromCursor(cursor);
                        
                        if (retList != null && retList.size() > 0) {
                            
                            bret = true;
                        }
                        
                        try {
                            
                            // Fires even for an empty page and then passes null, not an empty
                            // list. A null callBack throws here; query() logs that and returns
                            // false.
                            callBack.onPostExecute(retList);
                            
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    return bret;
                }
            };
            
            // Runs under AbstractDb's lock, and the returned value is the callback's answer.
            bret = super.query(DbSql.COMMENT_TABLE_NAME, commentColumns, selection, selectionArgs,
                               null, null, orderBy, limit, queryCallBack);
            
            
            
        } catch(Exception e) {
            
            FBLog.e(e);
        }
        
        return bret;
    }
	
	
	
	/********************************
	 * readDynamicItems()
	 * @param startDynamicId 起始动态的gid
	 * @param isLarge 方向 true:大于, false: 小于
	 * @param familyId
	 * @param callBack 回调
	 * @return
	 *******************************/
	public boolean readDynamicItems(long startDynamicId, boolean isLarge, String familyId, final IDynamicItemListCallBack callBack) {
		
		boolean bret = false;
		
		try {
			
			String operator = ">";
			
			// isLarge picks the comparison: true gives dynamicGid>? and false gives dynamicGid<?.
			// Both are strict, so the start gid itself is never returned.
			if (!isLarge) {
				
				operator = "<";
				
			}
			
			// For example, startDynamicId 100, isLarge false and family "7" give "dynamicGid<? and
			// familyId=?" with the arguments {"100", "7"}.
			String selection = DYNAMIC_COLUMNS.GID + operator + "?" + " and " + DYNAMIC_COLUMNS.FAMILY_ID + "=?";
			
			String[] selectionArgs = {String.valueOf(startDynamicId), familyId};
			
			String groupBy = null;
			
			String having = null;
			
			// Rows are filtered by gid but ordered by updateTime. The ten returned are the most
			// recently updated among the matches, not the ten nearest in gid.
			String orderBy = DYNAMIC_COLUMNS.UPDATE_TIME + " desc";
			
			String limit = String.valueOf(ONE_PAGE_SIZE);
			
			IQueryCallBack queryCallBack = new IQueryCallBack() {
				
				@Override
				public boolean onQueryComplete(Cursor cursor) {
					
					boolean bret = false;
					
					if (cursor != null) {
						
						// Null when the cursor has no rows.
						List<DynamicItem> retList = getDynamicsFromCursor(cursor);
						
						if (retList != null && retList.size() > 0) {
							
							bret = true;
						}
						
						try {
							
							// As with comments, an empty page passes null. A null callBack throws,
							// and query() logs that and returns false.
							callBack.onPostExecute(retList);
							
						} catch (RemoteException e) {
							
							e.printStackTrace();
						}
					}
					
					return bret;
				}		
			};
			
			// The boolean comes from the callback: true only when at least one dynamic was read.
			bret = super.query(DbSql.FAMILY_DYNAMIC_TABLE_NAME, dynamicColumns, selection, selectionArgs, groupBy, having, orderBy, limit, queryCallBack);
			
			
		} catch (Exception e) {
			
			FBLog.e(e);
		}
		
		return bret;
	}
	
	/**********************************
	 * getCommentsFromCursor()
	 * 
	 * @param c
	 * @return  
	 *********************************/
	private List<Comment> getCommentsFromCursor(final Cursor c) {
	    
	    List<Comment> retList = null;
        
        // moveToFirst() both positions the cursor and checks for rows; an empty cursor leaves
        // retList null.
        if (c != null && c.moveToFirst()) {
            
            // Indexes are looked up once before the loop. Every name is in commentColumns, so none
            // resolves to -1.
            final int avatarIndex = c.getColumnIndex(COMMENT_DB_COLUMSN.AVATAR_URL);
            
            final int contentIndex = c.getColumnIndex(COMMENT_DB_COLUMSN.COMMENT_CONTENT);
            
            final int dynamicIdIndex = c.getColumnIndex(COMMENT_DB_COLUMSN.DYNAMIC_GID);
            
            final int commentGidIndex = c.getColumnIndex(COMMENT_DB_COLUMSN.GID);
            
            final int publishIdIndex = c.getColumnIndex(COMMENT_DB_COLUMSN.PUBLISH_ID);
            
            final int publishNameIndex = c.getColumnIndex(COMMENT_DB_COLUMSN.PUBLISH_NAME);
            
            final int updateTimeIndex = c.getColumnIndex(COMMENT_DB_COLUMSN.ADD_TIME);
            
            retList = new ArrayList<Comment>();
            
            do {
                
                Comment comment = new Comment();
                
                comment.setmAvatarFileKey(c.getString(avatarIndex));
                
                comment.setContent(c.getString(contentIndex));
                
                comment.setDynamicId(c.getString(dynamicIdIndex));
                
                comment.setCommentId(c.getString(commentGidIndex));
                
                comment.setPostId(c.getString(publishIdIndex));
                
                comment.setPublicNickName(c.getString(publishNameIndex));
                
                // Stored as text but read with getLong, which converts numeric text; a value that
                // does not parse comes back as 0.
                comment.setUpdateTime(c.getLong(updateTimeIndex));
                
                retList.add(comment);
                
                // Logs every row read, so one page writes up to ten log lines.
                FBLog.d(isLog, LOGTAG, "read a comment:" + comment.toString());
                
            } while (c.moveToNext()); 
        }
        
        // Null for an empty cursor, otherwise a list in the cursor's order.
        return retList;
	}
	
	/**********************************
     * getDynamicsFromCursor()
     * 
     * @param c
     * @return  
     *********************************/
	private List<DynamicItem> getDynamicsFromCursor(final Cursor c) {
		
		List<DynamicItem> retList = null;
		
		// Same pattern as comments: no rows gives null, and otherwise the indexes are resolved
		// once against dynamicColumns.
		if (c != null && c.moveToFirst()) {
		    
		    final int avatarIndex = c.getColumnIndex(DYNAMIC_COLUMNS.AVATAR_URL);
		    
		    final int commentNumIndex = c.getColumnIndex(DYNAMIC_COLUMNS.COMMENT_NUM);
		    
		    final int contentIndex = c.getColumnIndex(DYNAMIC_COLUMNS.CONTENT);
		    
		    final int dynamicTypeIndex = c.getColumnIndex(DYNAMIC_COLUMNS.DYNAMIC_TYPE);
		    
		    final int familyIdIndex = c.getColumnIndex(DYNAMIC_COLUMNS.FAMILY_ID);
		    
		    final int gidIndex = c.getColumnIndex(DYNAMIC_COLUMNS.GID);
		    
		    final int imgPathIndex = c.getColumnIndex(DYNAMIC_COLUMNS.IMG_PATH);
		    
		    final int imgUrlIndex = c.getColumnIndex(DYNAMIC_COLUMNS.IMG_URL);
		    
		    final int isPublicIndex = c.getColumnIndex(DYNAMIC_COLUMNS.IS_PUBLIC);
		    
		    final int publishIdIndex = c.getColumnIndex(DYNAMIC_COLUMNS.PUBLISH_ID);
		    
		    final int publishNameIndex = c.getColumnIndex(DYNAMIC_COLUMNS.PUBLISH_NAME);
		    
		    final int updateTimeIndex = c.getColumnIndex(DYNAMIC_COLUMNS.UPDATE_TIME);
		    
		    retList = new ArrayList<DynamicItem>();
		    
			do {
			    
				DynamicItem dItem = new DynamicItem();
				
				dItem.setmAvatarUrl(c.getString(avatarIndex));
				
				// getInt returns 0 for a NULL column, so an unset comment count or public flag
				// reads as 0.
				dItem.setCommentNum(c.getInt(commentNumIndex));
				
				dItem.setContent(c.getString(contentIndex));
				
				dItem.setDynamicType(c.getString(dynamicTypeIndex));
				
				// The column is integer but is read as a string, so a stored 7 comes back as "7".
				dItem.setmFamilyId(c.getString(familyIdIndex));
				
				dItem.setDynamicId(c.getString(gidIndex));
				
				dItem.setLargePicFilePath(c.getString(imgPathIndex));
				
				dItem.setLargePicUrl(c.getString(imgUrlIndex));
				
				dItem.setIsPublic(c.getInt(isPublicIndex));
				
				dItem.setPublishId(c.getString(publishIdIndex));
				
				dItem.setmPublishName(c.getString(publishNameIndex));
				
				// Stored as text and converted with getLong, as for comment times.
				dItem.setUpdateTime(c.getLong(updateTimeIndex));
				
				retList.add(dItem);
				
				FBLog.d(isLog, LOGTAG, "read a dynamicItem:" + dItem.toString());
				
			} while (c.moveToNext()); 
		}
		
		// Null for an empty cursor, otherwise items in updateTime descending order as the query
		// returned them.
		return retList;
	}
}
