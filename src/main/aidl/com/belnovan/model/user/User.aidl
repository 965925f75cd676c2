package com.belnovan.model.user;

parcelable User;
