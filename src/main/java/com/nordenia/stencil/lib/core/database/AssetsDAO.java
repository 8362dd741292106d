/*
 * Stores feed entries as asset rows through insert, update and delete, and lists assets for a
 * category id and an account clearances string.
 */
package com.nordenia.stencil.lib.core.database;

import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.stencil.lib.core.assets.entity.Asset;

import java.util.List;

public interface AssetsDAO {

    void insert(FeedEntryVO feedEntryVO);

    void update(FeedEntryVO feedEntryVO);

    void delete(FeedEntryVO feedEntryVO);

    List<Asset> getAssetsList(String categoryId, String accountClearances);
}
