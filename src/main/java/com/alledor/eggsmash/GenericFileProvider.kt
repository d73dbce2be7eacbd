package com.alledor.eggsmash

import androidx.core.content.FileProvider

/**
 * Class to enable use readable files in this app from other apps
 */
class GenericFileProvider : FileProvider()
