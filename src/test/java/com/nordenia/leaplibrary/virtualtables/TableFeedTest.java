package com.nordenia.leaplibrary.virtualtables;

import android.app.Activity;

import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.UpdateFeedManager;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;
import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.StartApp;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;
import standin.leap.LeapCentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A table feed's rows reach the device by synchronization and are read back by queryTable. */
@RunWith(RobolectricTestRunner.class)
public class TableFeedTest {

    private VirtualTablesModuleManager tables;

    private List<String> keys() {
        List<String> keys = new ArrayList<>();
        try {
            TableVO table = tables.getVirtualTablesService().queryTable("key, value", "Level_Settings", null, "key");
            while (table.next()) {
                keys.add(table.getValue("key").stringValue() + "=" + table.getValue("value").stringValue());
            }
            table.close();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return keys;
    }

    @Test
    public void theSyncedRowsAreTheOnesQueryTableReturns() throws Exception {
        Host host = new Host();
        Activity login = StartApp.start(host, false);
        RoboGuice.getInjector(login).getInstance(AuthenticatorService.class).login(Flows.MEMBER, Flows.PIN);
        tables = RoboGuice.getInjector(login).getInstance(VirtualTablesModuleManager.class);

        // The login subscribes the settings feed, whose first sync brings the seeded rows.
        assertTrue(host.waitFor(() -> keys().contains("currency=USD"), 20000));
        // A sync holds the manager until all its rows are in, so this one waits for the first.
        UpdateFeedManager.getInstance().synchronize("Level_Settings");
        List<String> seeded = keys();

        // LeapCentral publishes a row, then deletes it again; each next sync applies the change.
        LeapCentral.publishRows("Level_Settings", new JSONArray("[{\"RowId\":\"t1\",\"Action\":0,\"Values\":[\"added\",\"yes\",\"String\"]}]"));
        UpdateFeedManager.getInstance().synchronize("Level_Settings");
        assertTrue(keys().contains("added=yes"));
        LeapCentral.publishRows("Level_Settings", new JSONArray("[{\"RowId\":\"t1\",\"Action\":2}]"));
        UpdateFeedManager.getInstance().synchronize("Level_Settings");
        assertEquals(seeded, keys());
    }

    /** A DateTime column of a synced row, read by its position, gives the date the row holds. */
    @Test
    public void aDateTimeColumnReadsBackAsADate() throws Exception {
        Host host = new Host();
        Activity login = StartApp.start(host, false);
        RoboGuice.getInjector(login).getInstance(AuthenticatorService.class).login(Flows.MEMBER, Flows.PIN);
        tables = RoboGuice.getInjector(login).getInstance(VirtualTablesModuleManager.class);

        FeedServiceSync.getInstance().subscribeToFeed("Level_Summer", false, 2);
        TableVO table = tables.getVirtualTablesService().queryTable("Sku, UpdatedAt", "Level_Summer", null, "Sku");
        assertTrue(table.next());
        assertEquals(IsoDate.stringToDate("2024-06-01T10:00:00.000Z", 3), table.getValue(1).dateValue());
        table.close();
    }
}
