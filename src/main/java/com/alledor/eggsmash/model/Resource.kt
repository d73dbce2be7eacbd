package com.alledor.eggsmash.model

/**
 * The state of a load: its data, its failure, or its progress in percent.
 */
sealed class Resource<out T> {
    class Success<out T>(val data: T) : Resource<T>()
    class Error(val exception: Exception) : Resource<Nothing>()
    class Loading(val progress: Int) : Resource<Nothing>()
}
