/*
 * Room entity holding one saved login per row; the password column keeps encrypted text, and the
 * accessors convert so callers see plain text.
 */
package com.garrobex.iscanbrowser;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.garrobex.iscanbrowser.utils.AccountCridentEncrypt;

@Entity
public class Autofill {
    @PrimaryKey(autoGenerate = true)
    public long uid;
    @ColumnInfo(name = "host")
    public String host;
    @ColumnInfo(name = "url")
    public String url;
    @ColumnInfo(name = "login")
    public String login;

    @ColumnInfo(name = "psw")
    private String psw;

    public String getPsw() {
        // Decrypts on every read.
        return AccountCridentEncrypt.decrypt(psw);
    }

    public void setPsw(String psw) {
        this.psw = AccountCridentEncrypt.encrypt(psw);
    }
}
