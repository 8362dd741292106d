package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

/*
{
"Error":
    {
   "Args": [],
   "Message": "",
   "ErrorCode": "",
   "Code": ""
      },
"Warning":    
    {
   "Args": [],
   "Message": "",
   "Error": "",
   "WarnCode": ""
    },
"ResponseStatus":"error"
}  */
public class SimpleResponse {
	/**
	 * This Error type comes from the partyplanning entity package. Either field is null when its
	 * key is absent from the JSON.
	 */
	@Expose
	public com.nordenia.partyplanning.core.entity.Error Error;
	
    @Expose
    public Warning Warning;
}
