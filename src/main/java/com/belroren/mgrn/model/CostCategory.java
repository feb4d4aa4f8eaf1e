/*
 * Holds a cost category (a code and a description) tagged with an index and a kco value, built
 * from explicit values, a JSON object or a database cursor row. Two categories are equal when
 * their index and kco match and their codes match without regard to case; the description plays no
 * part. toString gives the display text and drops the code prefix when the code is empty.
 */
package com.belroren.mgrn.model;

import android.database.Cursor;

import app.util.CommonUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class CostCategory implements Serializable
{
    public final int index;
    /**
     * Stays -1 for the two value constructors, but the JSON constructor uses optInt, which gives 0
     * when "kco" is absent.
     */
    public int kco = -1;
    public String code;
    public String description;

    public CostCategory(String code, String description)
    {
        this.index = 0;
        this.code = code;
        this.description = description;
    }

    public CostCategory(int index, String code, String description)
    {
        this.index = index;
        this.code = code;
        this.description = description;
    }

    public CostCategory(JSONObject jo)
    {
        index = 0;
        kco = jo.optInt("kco");
        code = CommonUtils.optString(jo, "CategoryCode");
        description = CommonUtils.optString(jo, "CategoryDesc");
    }

    public CostCategory(Cursor cursor)
    {
        index = 0;
        kco = cursor.getInt(cursor.getColumnIndex("kco"));
        code = cursor.getString(cursor.getColumnIndex("code"));
        description = cursor.getString(cursor.getColumnIndex("description"));
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof CostCategory))
        {
            return false;
        }

        CostCategory other = (CostCategory)obj;

        return index == other.index && kco == other.kco && code.equalsIgnoreCase(other.code);
    }

    @Override
    public int hashCode()
    {
        // Hashes index and kco as joined text, then the code ignoring case, as equals compares it.
        return (index + "" + kco).hashCode() * 31 + CommonUtils.hashIgnoreCase(code);
    }

    @Override
    public String toString()
    {
        // An empty code shows the description alone, e.g. code "" with "Labour" gives "Labour",
        // while code "L1" gives "L1 : Labour".
        if (code.isEmpty())
        {
            return description;
        }

        return code + " : " + description;
    }
}
