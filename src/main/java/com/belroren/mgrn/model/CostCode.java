/*
 * Describes a cost code of a job phase, with its head, section, activity and valid categories,
 * read from explicit values or a cursor row. Identity rests only on code, job number and phase,
 * compared with case, and equals and hashCode use exactly those three fields. The nested Key
 * compares and hashes the head, section and activity triple without regard to case.
 */
package com.belroren.mgrn.model;

import android.database.Cursor;

import app.util.CommonUtils;

import java.io.Serializable;

public class CostCode implements Serializable
{
    public String jobNumber;
    public String phase;
    public String code;
    public String head;
    public String section;
    public String activity;
    public String validCategories;

    public CostCode(String jobNumber, String phase, String code, String head, String section, String activity, String validCategories)
    {
        this.jobNumber = jobNumber;
        this.phase = phase;
        this.code = code;
        this.head = head;
        this.section = section;
        this.activity = activity;
        this.validCategories = validCategories;
    }

    /**
     * Each of the seven named columns must be in the cursor's projection, since a missing name
     * gives index -1.
     */
    public CostCode(Cursor cursor)
    {
        jobNumber = cursor.getString(cursor.getColumnIndex("job_num"));
        phase = cursor.getString(cursor.getColumnIndex("phase"));
        code = cursor.getString(cursor.getColumnIndex("cost_code"));
        head = cursor.getString(cursor.getColumnIndex("cost_head"));
        section = cursor.getString(cursor.getColumnIndex("section"));
        activity = cursor.getString(cursor.getColumnIndex("activity"));
        validCategories = cursor.getString(cursor.getColumnIndex("validCategories"));
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof CostCode))
        {
            return false;
        }

        CostCode costCode = (CostCode)o;

        // Head, section, activity and valid categories are not compared, so two codes that differ
        // only there are equal. Every compared field must be non-null in this object.
        if (!code.equals(costCode.code))
        {
            return false;
        }
        if (!jobNumber.equals(costCode.jobNumber))
        {
            return false;
        }
        return phase.equals(costCode.phase);
    }

    @Override
    public int hashCode()
    {
        // Combines the same three fields that equals compares, in the same order, using the usual
        // multiplier of 31.
        int result = code.hashCode();
        result = 31 * result + jobNumber.hashCode();
        result = 31 * result + phase.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        // Lists only the identity fields, e.g. CostCode{code='100', jobNumber='J1', phase='2'}.
        final StringBuilder sb = new StringBuilder("CostCode{");
        sb.append("code='").append(code).append('\'');
        sb.append(", jobNumber='").append(jobNumber).append('\'');
        sb.append(", phase='").append(phase).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Value key of head, section and activity whose equals and hashCode both ignore case, so
     * "abc", "S1", "x" matches "ABC", "s1", "X".
     */
    public static class Key implements Serializable
    {
        public final String head;
        public final String section;
        public final String activity;

        public Key(String head, String section, String activity)
        {
            this.head = head;
            this.section = section;
            this.activity = activity;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (!(o instanceof Key))
            {
                return false;
            }

            Key costHeadKey = (Key)o;

            // Checks stop at the first mismatch, and all three parts must be non-null on this
            // side.
            if (!head.equalsIgnoreCase(costHeadKey.head))
            {
                return false;
            }

            if (!section.equalsIgnoreCase(costHeadKey.section))
            {
                return false;
            }

            return activity.equalsIgnoreCase(costHeadKey.activity);
        }

        @Override
        public int hashCode()
        {
            int result = CommonUtils.hashIgnoreCase(head);
            result = 31 * result + CommonUtils.hashIgnoreCase(section);
            result = 31 * result + CommonUtils.hashIgnoreCase(activity);
            return result;
        }
    }
}
