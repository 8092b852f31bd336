package com.apptimize;

import java.util.Date;

/** What the app may know of one experiment this user is enrolled in. */
public class ApptimizeTestInfo
{
    private final String testName;
    private final String enrolledVariantName;
    private final boolean participated;

    ApptimizeTestInfo(String testName, Long testId, String enrolledVariantName, Long enrolledVariantId,
            Date testStartedDate, Date testEnrolledDate, boolean participated)
    {
        this.testName = testName;
        this.enrolledVariantName = enrolledVariantName;
        this.participated = participated;
    }

    public String getTestName()
    {
        return testName;
    }

    public String getEnrolledVariantName()
    {
        return enrolledVariantName;
    }

    public boolean userHasParticipated()
    {
        return participated;
    }
}
