/*
 * Runs queued IDBEvent objects on a Processor and hands each one this processor's DBFacade, so the
 * event chooses which database call to make. Exceptions thrown by an event are logged and not
 * rethrown to the Processor.
 */
package com.belnovan.data;

import android.content.Context;
import android.os.RemoteException;

import com.belnovan.event.IDBEvent;
import com.belnovan.event.Processor;
import com.belnovan.util.FBLog;

public class DbProcessor extends Processor<IDBEvent> {
	
	
//  --------------------------------------属性-------------------------------------------//
	private final boolean isLog = true;
	
	private final String LOGTAG = "DbProcessor";
	
	/**
	 * Each DbProcessor has its own facade, so destroying one leaves the others working.
	 */
	private DBFacade mDBFacade;
	
//  ---------------------------------------构造_析构------------------------------------------------//
    /**
     * @param context
     */
    public DbProcessor(Context context) {
        
        super("DbProcessor");
        
        mDBFacade = new DBFacade(context);

	}
    
//  --------------------------------------成员方法-------------------------------------------//

	@Override
	protected void runEvent(IDBEvent event) throws RemoteException {
		
		try {
			
			FBLog.d(isLog, LOGTAG, "runEvent");
			
			// The event receives the facade itself, so it can make several database calls within
			// one run.
			event.onExecute(mDBFacade);
			
		} catch (Exception e) {

			FBLog.e(e);
		}
	}
	
	@Override
	public void destroy() {
	    
	    // The base processor is torn down first, then the facade closes the database. The null
	    // check lets a second destroy() skip the facade.
	    super.destroy();
	    
	    if (mDBFacade != null) {
	        
	        mDBFacade.destroy();
	    }
	    
	    mDBFacade = null;
	}
	

}
