/*
 * Reads the current profile's personal data as MyData and writes edited MyDataInformation back to
 * it; library failures surface as LeapException.
 */
package com.nordenia.stencil.lib.core.account;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.core.account.entity.MyData;
import com.nordenia.stencil.lib.core.account.entity.MyDataInformation;

public interface AccountService {

    MyData getMyData() throws LeapException;

    void updateMyInformationData(MyDataInformation data) throws LeapException;
}
