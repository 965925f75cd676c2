/*
 * Keeps one SQLite file for its subclasses through an inner open helper and a set of protected
 * insert, query, exists and delete helpers. The insert, query and delete helpers each enter the
 * LOCK monitor and set the busy flag. They then open the writable database, run one statement,
 * close the database again, clear the flag and wake any waiting thread. A query hands its cursor
 * to an IQueryCallBack while the database is still open, and closes the cursor as soon as the
 * callback returns. After destroy() nulls the fields, the database can no longer be opened, so the
 * helpers return false.
 */
package com.belnovan.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belnovan.config.LocalData;
import com.belnovan.util.FBLog;

public abstract class AbstractDb {
	
	
//  ---------------------------------------属性-------------------------------------------//
	
	private final String FBDB = "BelnoVan.db";
	
	protected FBSQLHelper mSISQLHelper;
	
	protected SQLiteDatabase mDb;
	
	/**
	 * Raising this number makes an existing file go through onUpgrade, which drops and recreates
	 * all three tables.
	 */
	private final int SIDB_VERSION = 2;
	
	/***********************************
	 * LOCK[0] 为 true 时表示数据库正在被占用
	 ***********************************/
	private boolean [] LOCK = new boolean[1];
	
	protected LocalData mLocalData;
	
//  -------------------------------------接口-----------------------------------------//	
	public interface IQueryCallBack {
		
		/**
		 * Receives a non-null cursor while the database is open and the lock is held. Its return
		 * value becomes query()'s result. The cursor must not be kept after returning, because
		 * query() closes it straight away.
		 */
		public boolean onQueryComplete(Cursor cursor);
	}
	
	
	
	
//  ---------------------------------------构造and析构函数-------------------------------------------//
	public AbstractDb(Context context) {
		
		// With a null context the helper stays null, so openDb() fails and every helper returns
		// false.
		if (context != null) {
			
			mSISQLHelper = new FBSQLHelper(context);
			
			mLocalData = new LocalData(context);
		}
	}
	
	
//  -----------------------------------------成员方法--------------------------------------------//   

	/*************************************
	 * openDb()
	 * 
	 * @return
	 ************************************/
	private boolean openDb() {
		
		// Reuses mDb while it is still open. Otherwise it asks the helper for a writable database,
		// which creates or upgrades the schema on first use. Any exception is logged and reported
		// as false.
		boolean bret = false;
		
		try {
			
			if (mDb != null && mDb.isOpen()) {
				
				bret = true;
				
			} else {
				
				mDb = mSISQLHelper.getWritableDatabase();
				
				if (mDb != null) {
					
					bret = true;
				}
			}
			
		} catch (Exception e) {
			FBLog.e(e);
		}
		
		return bret;
	}
	
	/*************************************
	 * closeDb()
	 * 
	 * @return
	 ************************************/
	private boolean closeDb() {
		
		// True only when an open database was actually closed; a null or already closed mDb gives
		// false.
		boolean bret = false;
		
		try {
			
			if (mDb != null && mDb.isOpen()) {
				
				mDb.close();
				
				bret = true;
			}
			
		} catch (Exception e) {
			FBLog.e(e);
		}
		
		return bret;
	}
	
	
	/**
	 * Closes the database before the helper, then drops every reference. After this, openDb()
	 * cannot succeed and the helpers report false.
	 */
	protected void destroy() {
	    
	    try {
	        
	        if (mDb != null && mDb.isOpen()) {
	            
	            mDb.close();
	            
	        }
	        
	        if (mSISQLHelper != null) {
	            
	            mSISQLHelper.close();
	        }
	        
	        mDb = null;
	        
	        mSISQLHelper = null;
	        
	        mLocalData = null;
	        
	    } catch (Exception e) {
            
	        FBLog.e(e);
        }
	    
	}

	/*************************************
	 * insert()
	 * 
	 * @param table
	 * @param nullColumnHack
	 * @param values
	 * @return
	 ************************************/
	protected boolean insert(final String table, final String nullColumnHack, final ContentValues values) {

		boolean bret = false;
		
		// The monitor is held across the whole open, statement and close sequence, so the locked
		// helpers of one instance run one after another.
		synchronized (LOCK) {
			
			if (LOCK[0]) {
				
				try {
					
					LOCK.wait();
					
				} catch (InterruptedException e) {
					
					// An interrupt is only printed; the method carries on and takes the flag
					// anyway.
					e.printStackTrace();
				}
			}
			
			LOCK[0] = true;
			
			if (openDb()) {
				
				try {
					
					// SQLiteDatabase.insert returns the new row id, or -1 on failure, so only a
					// positive id counts as success.
					if (mDb.insert(table, nullColumnHack, values) > 0) {
						
						bret = true;
					}
					
				} catch (Exception e) {
					 
				    FBLog.e(e);
				}
				
				// The database is closed after every statement, so each call pays for a full open
				// and close.
				closeDb();

			}
			// Cleared and notified inside the monitor, so a waiting caller resumes only after the
			// database has been closed.
			LOCK[0] = false;
			LOCK.notifyAll();
		}

		return bret;
	}

	
	/*************************************
	 * query()
	 * 
	 * @param table
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 * @param limit
	 * @param queryCallBack
	 * @return
	 ************************************/
	protected boolean query(String table, String[] columns, String selection,
							String[] selectionArgs, String groupBy, String having, String orderBy, String limit, IQueryCallBack queryCallBack) {

		boolean bret = false;
		
		Cursor cursor = null;
		
		synchronized (LOCK) {
			
			if (LOCK[0]) {
				
				try {
					
					LOCK.wait();
					
				} catch (InterruptedException e) {
					
					e.printStackTrace();
				}
			}
			
			LOCK[0] = true;
			
			if (openDb()) {
				
				try {
					
					// All positional arguments come from the caller; limit is a string such as
					// "10".
					cursor = mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
					
					if (cursor != null) {
						
						if (queryCallBack != null) {
							
							// The callback's answer is the only success signal. With a null
							// callback the query still runs, but false is returned.
							bret = queryCallBack.onQueryComplete(cursor);
						}
					}
					
				} catch (Exception e) {
					
					FBLog.e(e);
				}
				
				// Closed whether or not the callback succeeded. A failure to close is swallowed so
				// that closeDb() still runs.
				if (cursor != null) {
					
					try {
						
						cursor.close();
						
					} catch (Exception e) {
					}
				}

				closeDb();
			}

			LOCK[0] = false;
			LOCK.notifyAll();
		}

		return bret;
	}
	
	/************************************
	 * isExist()
	 * 
	 * @param table
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @return
	 ************************************/
	protected boolean isExist(String table, String[] columns, String selection,
		String[] selectionArgs) {

		boolean isExist = false;
		
		// The result of openDb() is not checked. If opening fails, the query below throws, the
		// exception is logged and false is returned.
		openDb();
		
		Cursor c = null;
		
		try {
			
			c = mDb.query(table, columns, selection, selectionArgs, null,
					null, null);
			
			// Any matching row counts, so a single requested column is enough.
			if (c.getCount() > 0){
				
				isExist = true;
			}
			
		} catch (Exception e) {
			
			FBLog.e(e);
			
		} finally {
			
			if (c != null) {
				
				c.close();
			}
			
			closeDb();
		}

		return isExist;
	}
	
	/*************************************
	 * delete()
	 * 
	 * @param table
	 * @param whereClause
	 * @param whereArgs
	 * @return
	 ************************************/
	protected boolean delete(String table, String whereClause, String[] whereArgs) {

		boolean bret = false;
		
		synchronized (LOCK) {
			
			if (LOCK[0]) {
				
				try {
					LOCK.wait();
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			LOCK[0] = true;
			
			if (openDb()) {
				
				try {
					
					// SQLiteDatabase.delete returns the number of rows removed, so false also
					// means nothing matched.
					if (mDb.delete(table, whereClause, whereArgs) > 0) {
						
						bret = true;
					}
					
				} catch (Exception e) {
					
					FBLog.e(e);
				}
				
				closeDb();
			}

			LOCK[0] = false;
			LOCK.notifyAll();
		}

		return bret;
	}
	
//  -----------------------------------------SQLHelper--------------------------------------------//   
	
	public class FBSQLHelper extends SQLiteOpenHelper {
		
		/***********************************
		 * @param context
		 ***********************************/
		public FBSQLHelper(Context context) {
			
			// Every helper uses the same file name and version, so all subclasses share one
			// schema.
			super(context, FBDB, null, SIDB_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
		    
		    try {
		        // Runs only when the file has no schema yet. If one statement throws, the
		        // statements after it are skipped and the error is only logged.
		        db.execSQL(DbSql.CREATE_DYNAMIC_DB);
		        
	            db.execSQL(DbSql.CREATE_COMMENT_DB);
	            
	            db.execSQL(DbSql.CREATE_MSG_DB);
	            
	        } catch (Exception e) {
	            
	            FBLog.e(e);
	        }
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		    
		    try {
		        // Dropping before recreating brings all three tables back empty with the current
		        // definitions, so every stored dynamic, comment and message is lost on upgrade.
		        db.execSQL(DbSql.DROP_DYNAMIC_DB);
                
                db.execSQL(DbSql.DROP_COMMENT_DB);
                
                db.execSQL(DbSql.DROP_MSG_DB);
                
                db.execSQL(DbSql.CREATE_DYNAMIC_DB);
                
                db.execSQL(DbSql.CREATE_COMMENT_DB);
                
                db.execSQL(DbSql.CREATE_MSG_DB);
                
            } catch (Exception e) {
                
                FBLog.e(e);
            }
		}
	}
}
