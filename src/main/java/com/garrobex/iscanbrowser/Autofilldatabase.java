/*
 * Room database of saved logins at schema version 2, exposing its DAO.
 */
package com.garrobex.iscanbrowser;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {Autofill.class}, version = 2)
public abstract class Autofilldatabase extends RoomDatabase {
    public abstract AutofillDao autofillDao();
}
