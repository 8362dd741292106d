/*
 * Stores feed asset entries in the "assets" table and reads them back filtered by access rules.
 * insert, update and delete each write one row keyed by feed id and asset id, and they flatten the
 * ACL and clearance arrays into semicolon-terminated strings. Both getAssetsList overloads query
 * the table and keep only rows that pass assetHasValidACLOrClearances. That check compares the
 * stored ACL with a GUID built from the current account and the stored subscriber, and compares
 * the stored clearances with the account's clearances. The database handle comes from the caller
 * and is never opened or closed here.
 */
package com.nordenia.stencil.lib.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetsDAOImp implements AssetsDAO {
    private final static Logger LOG = LoggerFactory.getLogger(AssetsDAOImp.class);

    private SQLiteDatabase db;

    public AssetsDAOImp(SQLiteDatabase pDb) {
        db = pDb;
    }

    @Override
    public void insert(FeedEntryVO feedEntryVO) {
        LOG.trace("insert");
        // Each element gets a trailing ';', so ["a","b"] becomes "a;b;" and an empty array gives
        // "". The reader splits on ';', which drops the trailing empty piece.
        String acl="";
        String clearences = "";

        String[] list = feedEntryVO.getAssetContent().getAcl();
        for (int i=0; i<list.length;i++) {
            acl=acl+list[i]+";";
        }

        String[] listClearences = feedEntryVO.getAssetContent().getClearances();
        for (int i=0; i<listClearences.length;i++) {
            clearences=clearences+listClearences[i]+";";
        }

        ContentValues values = new ContentValues();
        values.put("feedid",feedEntryVO.getFeedId() );
        values.put("assetid",feedEntryVO.getAssetContent().getAssetId() );
        values.put("assetname",feedEntryVO.getAssetContent().getName() );
        values.put("acl", acl);
        values.put("clearences", clearences);
        values.put("contentpath", feedEntryVO.getAssetContent().getContentPath());
        values.put("custom1", feedEntryVO.getAssetContent().getCustom1());
        values.put("custom2", feedEntryVO.getAssetContent().getCustom2());
        values.put("custom3", feedEntryVO.getAssetContent().getCustom3());
        values.put("custom4", feedEntryVO.getAssetContent().getCustom4());
        values.put("custom5", feedEntryVO.getAssetContent().getCustom5());
        values.put("custom6", feedEntryVO.getAssetContent().getCustom6());
        values.put("custom7", feedEntryVO.getAssetContent().getCustom7());
        values.put("custom8", feedEntryVO.getAssetContent().getCustom8());
        values.put("custom9", feedEntryVO.getAssetContent().getCustom9());
        values.put("custom10", feedEntryVO.getAssetContent().getCustom10());
        values.put("custom11", feedEntryVO.getAssetContent().getCustom11());
        values.put("custom12", feedEntryVO.getAssetContent().getCustom12());
        values.put("custom13", feedEntryVO.getAssetContent().getCustom13());

        // getTime() stores both dates as epoch milliseconds, so the creation and update dates must
        // be non-null.
        values.put("creationdate", feedEntryVO.getAssetContent().getCreationDate().getTime());
        values.put("updateat", feedEntryVO.getAssetContent().getUpdateAt().getTime());
        values.put("category", feedEntryVO.getAssetContent().getCategory());
        // The boolean is stored as 1 or 0.
        values.put("confidencial", feedEntryVO.getAssetContent().isConfidential() ? 1 : 0);

        db.insert("assets", null, values);
    }

    /**
     * Writes the same columns as insert, including feedid and assetid themselves, to the row
     * matching the entry's feed and asset id. If no row matches, nothing is written.
     */
    @Override
    public void update(FeedEntryVO feedEntryVO) {
        LOG.trace("update");
        String acl="";
        String clearences = "";

        String[] list = feedEntryVO.getAssetContent().getAcl();
        for (int i=0; i<list.length;i++) {
            acl=acl+list[i]+";";
        }

        String[] listClearences = feedEntryVO.getAssetContent().getClearances();
        for (int i=0; i<listClearences.length;i++) {
            clearences=clearences+listClearences[i]+";";
        }

        ContentValues values = new ContentValues();
        values.put("feedid",feedEntryVO.getFeedId() );
        values.put("assetid",feedEntryVO.getAssetContent().getAssetId() );
        values.put("assetname",feedEntryVO.getAssetContent().getName() );
        values.put("acl", acl);
        values.put("clearences", clearences );
        values.put("contentpath", feedEntryVO.getAssetContent().getContentPath());
        values.put("custom1", feedEntryVO.getAssetContent().getCustom1());
        values.put("custom2", feedEntryVO.getAssetContent().getCustom2());
        values.put("custom3", feedEntryVO.getAssetContent().getCustom3());
        values.put("custom4", feedEntryVO.getAssetContent().getCustom4());
        values.put("custom5", feedEntryVO.getAssetContent().getCustom5());
        values.put("custom6", feedEntryVO.getAssetContent().getCustom6());
        values.put("custom7", feedEntryVO.getAssetContent().getCustom7());
        values.put("custom8", feedEntryVO.getAssetContent().getCustom8());
        values.put("custom9", feedEntryVO.getAssetContent().getCustom9());
        values.put("custom10", feedEntryVO.getAssetContent().getCustom10());
        values.put("custom11", feedEntryVO.getAssetContent().getCustom11());
        values.put("custom12", feedEntryVO.getAssetContent().getCustom12());
        values.put("custom13", feedEntryVO.getAssetContent().getCustom13());

        values.put("creationdate", feedEntryVO.getAssetContent().getCreationDate().getTime());
        values.put("updateat", feedEntryVO.getAssetContent().getUpdateAt().getTime());
        values.put("category", feedEntryVO.getAssetContent().getCategory());
        values.put("confidencial", feedEntryVO.getAssetContent().isConfidential() ? 1 : 0);

        db.update("assets", values, "feedid=? AND assetid=?", new String[] {feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId()});
    }

    @Override
    public void delete(FeedEntryVO feedEntryVO) {
        LOG.trace("delete");
        db.delete("assets", "feedid=? AND assetid=?", new String[] {feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId()});


    }

    /**
     * categoryId is matched against the feedid column, and null returns every row before
     * filtering. accountClearances is the semicolon list of "realm|ring" pairs compared with each
     * row's clearances.
     */
    @Override
    public List<Asset> getAssetsList(String categoryId, String accountClearances) {
        LOG.trace("getAssetsList");
        Cursor cursor =  null;
        List<Asset> list = new ArrayList<Asset>();
        try {
            // The SELECT list joins AssetQuery.PROJECTION in order, so three names a, b, c give
            // "a,b,c".
            String sColumnAsset = AssetQuery.PROJECTION[0];
            for (int i = 1; i < AssetQuery.PROJECTION.length; i++)
                sColumnAsset += "," + AssetQuery.PROJECTION[i];

            String stmtColumnsPoll =  "SELECT " + sColumnAsset;
            stmtColumnsPoll += " FROM assets";

            if (categoryId == null) {
                cursor = db.rawQuery(stmtColumnsPoll, null);
            } else {
                stmtColumnsPoll += " WHERE feedid = ?";
                cursor = db.rawQuery(stmtColumnsPoll, new String[]{categoryId});
            }

            while (cursor.moveToNext()) {
                // Positions 3 and 4 of the projection are read as the ACL and clearance strings,
                // so reordering PROJECTION changes which columns are checked.
                String assetACL = cursor.getString (3);
                String assetClearances = cursor.getString (4);

                if (assetHasValidACLOrClearances (assetACL, assetClearances, accountClearances)) {
                    Asset asset = Asset.create(cursor);
                    list.add(asset);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    private boolean assetHasValidACLOrClearances (String assetACL, String assetClearances, String accountClearances) {
        // Both checks default to true, so an asset with no stored ACL and no stored clearances is
        // always kept.
        boolean checkACL = true;
        boolean checkClearances = true;

        String accountCode = "";
        try
        {
            // This lookup runs on every call, which means once per row. If it throws, the error is
            // logged and an empty account code is used in the GUID below.
            accountCode = MobileLibraryFactory.getInstance().getAccountHandlingService().getCurrentAccount();

        } catch (LeapException e)
        {
            LOG.error("feedEntryHasValidACLOrClearances() failed", e);
        }

        if (assetACL != null && assetACL.length() > 0) {
            String[] assetACLList = assetACL.split(";");
            if (assetACLList != null && assetACLList.length != 0) {//Si el mensaje es para ALL no seria necesario chequear
                // Once a non-empty list exists, the asset is refused unless one element matches. A
                // stored value such as ";" splits to an empty array and leaves checkACL true.
                checkACL = false;

                Context context = MobileLibraryFactory.getInstance().getContext();
                SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
                String subscriberId = session.getString("currentSubscriber", null);

                // The account code and the subscriber id from the "Session" preferences are joined
                // into one string and converted with GUID.string2GUID. A missing subscriber id is
                // concatenated as the text null, and the match below is exact and case-sensitive.
                String subscriberAccount = GUID.string2GUID("SubscriberAccount" + ":" + "AccountCode" + accountCode + ":" + "SubscriberId" + subscriberId);
                for (int i = 0; i < assetACLList.length; i++) {
                    String acl_element = assetACLList[i];
                    if (acl_element.equals(subscriberAccount)) {
                        checkACL = true;
                    }
                }
            }
        }

        if (assetClearances != null && assetClearances.length() > 0) {
            String[] assetClearancesList = assetClearances.split(";");
            // With no account clearances and a stored value that splits to nothing (such as ";"),
            // the asset passes. A non-empty account list facing an empty asset list falls to the
            // else branch, where the loop never runs and the result is false.
            if (accountClearances.length()==0 && (assetClearancesList == null || assetClearancesList.length == 0))
            {
                checkClearances = true;
            }
            else
            {
                String[] accountClearancesList = accountClearances.split(";");

                checkClearances = false;
                // An asset clearance passes when some account clearance has the same realm and
                // ring, compared case-insensitively; for example, asset "Sales|2" matches account
                // "sales|2;hr|1". A match sets the result true, and later unmatched pairs do not
                // reset it. An asset clearance with no '|' forces false and stops the scan.
                for(int i = 0; i < assetClearancesList.length; i++)
                {
                    String assetClearance = assetClearancesList[i];
                    int assetClearanceidx = assetClearance.indexOf("|");

                    if (assetClearanceidx > -1)
                    {
                        String assetClearanceRealm = assetClearance.substring(0, assetClearanceidx);
                        String assetClearanceRing = assetClearance.substring(assetClearanceidx + 1, assetClearance.length());

                        for(int j = 0; j < accountClearancesList.length; j++)
                        {
                            String accountClearance = accountClearancesList[j];
                            int accountClearanceidx = accountClearance.indexOf("|");
                            // Account entries without '|' are skipped, so an empty account string,
                            // which splits to [""], matches nothing.
                            if(accountClearanceidx > -1)
                            {
                                String accountClearanceRealm = accountClearance.substring(0, accountClearanceidx);
                                String accountClearanceRingm = accountClearance.substring(accountClearanceidx+1, accountClearance.length());

                                if (accountClearanceRealm.equalsIgnoreCase(assetClearanceRealm) && accountClearanceRingm.equalsIgnoreCase(assetClearanceRing))
                                {
                                    checkClearances = true;
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        checkClearances = false;
                        break;
                    }
                }
            }
        }

        // Both checks must pass for the asset to be kept.
        return checkACL && checkClearances;
    }

    /**
     * Unlike the other overload, the account clearances come from the "clearances" setting, read
     * through SettingsDAOImp on the same database. A null search returns all rows.
     */
    public List<Asset> getAssetsList(String textSearch) {
        SettingsDAOImp settingsDAOImp=new SettingsDAOImp(db);
        String accountClearances = settingsDAOImp.getValue("clearances");

        LOG.trace("getAssetsList");
        Cursor cursor =  null;
        List<Asset> list = new ArrayList<Asset>();
        try {
            String sColumnAsset = AssetQuery.PROJECTION[0];
            for (int i = 1; i < AssetQuery.PROJECTION.length; i++)
                sColumnAsset += "," + AssetQuery.PROJECTION[i];

            String stmtColumnsPoll =  "SELECT " + sColumnAsset;
            stmtColumnsPoll += " FROM assets";

            if (textSearch == null) {
                cursor = db.rawQuery(stmtColumnsPoll, null);
            } else {
                stmtColumnsPoll += " WHERE assetname Like ?";
                // The search text is wrapped in '%' so it matches anywhere in assetname; for
                // example, "pen" finds "Open Day". SQLite LIKE ignores case for ASCII letters.
                cursor = db.rawQuery(stmtColumnsPoll, new String[]{"%" + textSearch + "%"});
            }

            while (cursor.moveToNext()) {
                String assetACL = cursor.getString (3);
                String assetClearances = cursor.getString (4);
                if (assetHasValidACLOrClearances (assetACL, assetClearances, accountClearances)) {
                    Asset asset = Asset.create(cursor);
                    // Assets whose category is null or the literal text "null" are left out of the
                    // results, on top of the access check.
                    if (asset.category!=null && !asset.category.equals("null"))
                        list.add(asset);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
}
