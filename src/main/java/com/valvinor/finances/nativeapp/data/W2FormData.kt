package com.valvinor.finances.nativeapp.data

/** A single W-2 form for one employee. Matches the IRS W-2 box layout. */
data class W2FormData(
    val box1Wages: Double = 0.0,            // Wages, tips, other comp
    val box2FederalWithheld: Double = 0.0,  // Federal income tax withheld
    val box3SsWages: Double = 0.0,          // Social security wages
    val box4SsTax: Double = 0.0,            // Social security tax withheld
    val box5MedicareWages: Double = 0.0,    // Medicare wages
    val box6MedicareTax: Double = 0.0,      // Medicare tax withheld
    val box16StateWages: Double = 0.0,      // State wages
    val box17StateTax: Double = 0.0,        // State income tax withheld
    val notes: String? = null
)
