/*
 * Empty FileProvider subclass; all its behaviour comes from FileProvider.
 */
package com.solterix.mobile.providers

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()
