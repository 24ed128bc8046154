/*
 * Checked exception that DrupalUtil throws, with message and optional cause.
 */
package com.ixlatec.util.drupal;

public class DrupalException extends Exception {
    public DrupalException(String msg) {
        super(msg);
    }
    
    public DrupalException(String msg, Throwable e) {
        super(msg, e);
    }
}
