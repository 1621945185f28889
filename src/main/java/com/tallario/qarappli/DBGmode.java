/*
 * Declares one callback that switches a debug mode on or off.
 */
package com.tallario.qarappli;

public interface DBGmode
{
    public void setDBGmode(boolean flg);
    
}
