/*
 * Inherits all FileProvider behaviour and adds nothing of its own.
 */
package com.misara.scporiginalvoice.loan;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
