/*
 * Callback that receives the path chosen in FileChooseDialog.
 */
package com.garrobex.iscanbrowser;

public interface IDerictoryResult {
    void onChooseDirectory(String fileName);
}
