/*
 * Describes each kind of read-tracking table: its name, the column that holds the entity id and
 * the column that holds the subscriber id. Code builds SQL text from these strings: ReadedDAOImpl
 * uses any kind, and PollsDAOImp uses POLL for its not-yet-read subquery. The accessors only
 * return the stored strings.
 */
package com.nordenia.stencil.lib.core.database;

public enum ReadTableInfo {

	//============================================================================
	// Enum Constants
	//============================================================================
	CATALOG		(ReadTableInfo.CATALOG_TABLENAME,		ReadTableInfo.CATALOG_ENTITYID),
	/**
	 * These arguments name their String constants through the ReadTableInfo prefix because the
	 * constants are declared further down. They are compile-time constants, so their values are
	 * already set when the enum constants are built.
	 */
	MESSAGE		(ReadTableInfo.MESSAGE_TABLENAME,		ReadTableInfo.MESSAGE_ENTITYID),
	POLL		(ReadTableInfo.POLL_TABLENAME,		ReadTableInfo.POLL_ENTITYID),
	DOCUMENT	(ReadTableInfo.DOCUMENT_TABLENAME,	ReadTableInfo.DOCUMENT_ENTITYID),
	VIDEO		(ReadTableInfo.VIDEO_TABLENAME ,		ReadTableInfo.VIDEO_ENTITYID),
	DOCUMENT_AND_VIDEO		(ReadTableInfo.DOCUMENT_AND_VIDEO_TABLENAME ,		ReadTableInfo.DOCUMENT_AND_VIDEO_ENTITYID),

	;
	
	//----------------------------------------------------------
	// Instance Data
	//----------------------------------------------------------
	private String tableName;
	private String entityId;
	/**
	 * Every kind shares the same subscriber column, which the constructor sets rather than taking
	 * it as an argument.
	 */
	private String subscriberId;
	
	private static final String	CATALOG_TABLENAME			= "catalogs_readed";
	private static final String	MESSAGE_TABLENAME			= "messages_readed";
	private static final String	POLL_TABLENAME				= "polls_readed";
	private static final String	DOCUMENT_TABLENAME			= "documents_readed";
	private static final String	VIDEO_TABLENAME				= "videos_readed";
	private static final String	DOCUMENT_AND_VIDEO_TABLENAME= "documents_videos_readed";
	
	private static final String	CATALOG_ENTITYID			= "catalogid";
	private static final String	MESSAGE_ENTITYID			= "messageid";
	private static final String	POLL_ENTITYID				= "pollid";
	private static final String	DOCUMENT_ENTITYID			= "documentid";
	private static final String	VIDEO_ENTITYID				= "videoid";
	private static final String	DOCUMENT_AND_VIDEO_ENTITYID	= "documents_videoid";
	
	private static final String SUBSCRIBERID				= "subscriberid";
	
	//============================================================================
	// Construction
	//============================================================================
	private ReadTableInfo(String tableName, String entityIdAttribute) {
		this.tableName = tableName;
		this.entityId = entityIdAttribute;
		this.subscriberId = SUBSCRIBERID;
	}
	
	//============================================================================
	// Accessors
	//============================================================================
	public String getTableName() {
		return this.tableName;
	}
	
	public String getEntityIdAttribute() {
		return this.entityId;
	}
	
	public String getSubscriberIdAttribute() {
		return this.subscriberId;
	}
	
}
