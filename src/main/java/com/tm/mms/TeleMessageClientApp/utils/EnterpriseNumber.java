/*
 * Pairs a country name with its array of enterprise numbers, and orders these entries by country
 * name with any "All Countries" entry placed ahead of named countries.
 */
package com.tm.mms.TeleMessageClientApp.utils;

public class EnterpriseNumber implements Comparable<EnterpriseNumber> {
    private String mCountryName;
    private String[] mEnterpriseNumbers;

    public EnterpriseNumber(String countryName, String[] enterpriseNumbers) {
        mCountryName = countryName;
        mEnterpriseNumbers = enterpriseNumbers;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public String[] getEnterpriseNumbers() {
        return mEnterpriseNumbers;
    }

    @Override
    public int compareTo(EnterpriseNumber fl) {
        // This entry being "All Countries" returns -1 before the other side is checked, even when
        // both are "All Countries".
        if (mCountryName.equals("All Countries"))
            return -1;
        else if (fl.getCountryName().equals("All Countries"))
            return 1;
        else
            return mCountryName.compareTo(fl.getCountryName());
    }
}
