package com.belnovan.event;

import com.belnovan.data.IDBFacade;

interface IDBEvent {
	void onExecute(IDBFacade dbFacade);
}
