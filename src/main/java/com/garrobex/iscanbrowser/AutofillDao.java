/*
 * Query and write contract for the autofill table, implemented by AutofillDao_Impl.
 */
package com.garrobex.iscanbrowser;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface AutofillDao {
    @Query("SELECT * FROM autofill")
    List<Autofill> getAll();

    /**
     * LIKE treats % and _ in the argument as wildcards and ignores ASCII case, so a URL containing
     * those characters may match more rows.
     */
    @Query("SELECT * FROM autofill WHERE url LIKE :url")
    List<Autofill> findByUrl(String url);
    @Query("SELECT * FROM autofill WHERE url LIKE :url AND login LIKE :login AND psw LIKE :pw")
    Autofill findByUrlAndLoginAndPw(String url,String login, String pw);
    @Query("SELECT * FROM autofill WHERE url LIKE :url AND login LIKE :login")
    Autofill findByUrlAndLogin(String url,String login);
    /**
     * The id is compared as text, so "1%" would match uids 1, 10, 11 and so on.
     */
    @Query("SELECT * FROM autofill WHERE uid LIKE :id")
    Autofill findByUid(String id);

    @Insert
    void insertAll(Autofill... users);

    @Delete
    void delete(Autofill user);

    @Query("DELETE FROM autofill")
    void cleareTable ();

    @Update
    void updatePw (Autofill autofill);
}
