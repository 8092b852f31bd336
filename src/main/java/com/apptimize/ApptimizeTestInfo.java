/*
 * Immutable summary of one experiment for this user, built inside the package. Its getters expose
 * the test name, the enrolled variant name and whether the user participated.
 */
package com.apptimize;

import java.util.Date;

/** What this user sees of one experiment. */
public class ApptimizeTestInfo
{
    private final String testName;
    /**
     * Boxed Longs, so the ids may hold null.
     */
    private final Long testId;
    private final String enrolledVariantName;
    private final Long enrolledVariantId;
    private final Date testStartedDate;
    private final Date testEnrolledDate;
    /**
     * Given at construction and reported as is by userHasParticipated, not derived from the dates.
     */
    private final boolean participated;

    ApptimizeTestInfo(String testName, Long testId, String enrolledVariantName, Long enrolledVariantId, Date testStartedDate,
                      Date testEnrolledDate, boolean participated)
    {
        this.testName = testName;
        this.testId = testId;
        this.enrolledVariantName = enrolledVariantName;
        this.enrolledVariantId = enrolledVariantId;
        this.testStartedDate = testStartedDate;
        this.testEnrolledDate = testEnrolledDate;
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
