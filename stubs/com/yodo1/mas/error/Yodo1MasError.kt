// Stand-in for the Yodo1 MAS SDK error.
package com.yodo1.mas.error

class Yodo1MasError(val message: String)
