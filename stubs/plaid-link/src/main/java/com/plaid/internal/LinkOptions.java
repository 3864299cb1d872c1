// Stand-in for a name of the Plaid Link SDK that LinkCallbacks.kt uses (see pom.xml).
package com.plaid.internal;

public class LinkOptions {}
