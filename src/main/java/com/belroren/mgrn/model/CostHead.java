/*
 * Holds a cost head code with its description, job class, default category, open flag and valid
 * categories, filled from explicit values, a JSON object or a cursor row. As with the cost
 * category type, equality uses index, kco and a case-insensitive code. toString omits the code
 * prefix when the code is empty.
 */
package com.belroren.mgrn.model;

import android.database.Cursor;

import app.util.CommonUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class CostHead implements Serializable
{
    /**
     * Set to -1 by every constructor except the four-argument one, so heads built from JSON or
     * cursor rows equal only other heads with index -1.
     */
    public final int index;
    public int kco = -1;
    public String code;
    public String description;
    public String jobClass;
    public String defaultCategory;
    public boolean open;
    public String validCategories;

    public CostHead(String code, String description)
    {
        // The two-string constructor fills the text fields with empty strings rather than leaving
        // them null.
        this.index = -1;
        this.code = code;
        this.description = description;
        jobClass = "";
        defaultCategory = "";
        validCategories = "";
    }

    public CostHead(int index, String code, String description, String defaultCategory)
    {
        this.index = index;
        this.code = code;
        this.description = description;
        this.defaultCategory = defaultCategory;
    }

    public CostHead(JSONObject jo)
    {
        index = -1;
        kco = jo.optInt("kco");
        code = CommonUtils.optString(jo, "jsc_cc");
        description = CommonUtils.optString(jo, "jsc_desc");
        jobClass = CommonUtils.optString(jo, "jsc_jobclss");
        defaultCategory = CommonUtils.optString(jo, "jsc_defcat");
        // optBoolean gives false when "jsc_open" is absent.
        open = jo.optBoolean("jsc_open");
        validCategories = CommonUtils.optString(jo, "validcat");
    }

    public CostHead(Cursor cursor)
    {
        index = -1;
        kco = cursor.getInt(cursor.getColumnIndex("kco"));
        code = cursor.getString(cursor.getColumnIndex("code"));
        description = cursor.getString(cursor.getColumnIndex("description"));
        jobClass = cursor.getString(cursor.getColumnIndex("jobClass"));
        defaultCategory = cursor.getString(cursor.getColumnIndex("defaultCategory"));
        // The open column is stored as an integer, and any positive value reads as true.
        open = cursor.getInt(cursor.getColumnIndex("open")) > 0;
        validCategories = cursor.getString(cursor.getColumnIndex("validCategories"));
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof CostHead))
        {
            return false;
        }

        CostHead other = (CostHead)obj;

        return index == other.index && kco == other.kco && code.equalsIgnoreCase(other.code);
    }

    @Override
    public int hashCode()
    {
        return (index + "" + kco).hashCode() * 31 + CommonUtils.hashIgnoreCase(code);
    }

    @Override
    public String toString()
    {
        if (code.isEmpty())
        {
            return description;
        }

        return code + " : " + description;
    }
}
