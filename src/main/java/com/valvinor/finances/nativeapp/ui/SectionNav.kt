/*
 * Defines the tab strips for the banking, customer, vendor, employee, company and settings
 * sections as ordered lists of route and label pairs, and maps a navigation route onto them.
 * tabsForRoute picks which list to show for a route, selectedTab picks the highlighted tab within
 * that list, and sectionRoot gives the route a section starts at. The isEmployeeRoute,
 * isCompanyRoute and isSettingsRoute predicates are shared by tabsForRoute and sectionRoot, so
 * both classify routes the same way. The object holds only read-only lists, so its functions can
 * be called in any order.
 */
package com.valvinor.finances.nativeapp.ui

/**
 * Section tab strips — route definitions and path→tab matching.
 */
object SectionNav {
    /**
     * List order is display order, and the first entry is also the fallback selection in
     * selectedTab.
     */
    val banking =
        listOf(
            SectionTab("banking", "Overview"),
            SectionTab("banking/accounts", "Accounts"),
            SectionTab("banking/transactions", "Transactions"),
            SectionTab("banking/categories", "Categories"),
            SectionTab("banking/import", "Import"),
        )

    val customer =
        listOf(
            SectionTab("customer", "Overview"),
            SectionTab("customer/invoices", "Invoices"),
            SectionTab("customer/customers", "Customers"),
            SectionTab("customer/products", "Products"),
            SectionTab("customer/templates", "Templates"),
            SectionTab("customer/recurring", "Recurring"),
            SectionTab("customer/ar-aging", "AR aging"),
            SectionTab("customer/revenue-report", "Revenue"),
        )

    val vendor =
        listOf(
            SectionTab("vendor", "Overview"),
            SectionTab("vendor/bills", "Bills"),
            SectionTab("vendor/vendors", "Vendors"),
            SectionTab("vendor/templates", "Templates"),
            SectionTab("vendor/ap-aging", "AP aging"),
            SectionTab("vendor/spend-report", "Spend"),
        )

    /**
     * Employee tabs sit under the more/ prefix alongside other groups, so membership is decided by
     * isEmployeeRoute rather than by a single section prefix.
     */
    val employee =
        listOf(
            SectionTab("more/employee", "Employee"),
            SectionTab("more/contractors", "Contractors"),
            SectionTab("more/1099-nec", "1099-NEC"),
            SectionTab("more/employees", "Employees"),
            SectionTab("more/w2", "W-2"),
            SectionTab("more/timesheets", "Timesheets"),
            SectionTab("more/pay-runs", "Pay runs"),
        )

    val company =
        listOf(
            SectionTab("more/budget", "Budget"),
            SectionTab("more/assets", "Assets"),
            SectionTab("more/taxes", "Taxes"),
            SectionTab("more/advisor", "Advisor"),
        )

    val settings =
        listOf(
            SectionTab("more/settings", "Settings"),
            SectionTab("more/devices", "Devices"),
            SectionTab("more/entities", "Entities"),
            SectionTab("more/entity-branding", "Branding"),
            SectionTab("more/bank-sync", "Bank sync"),
            SectionTab("more/backup", "Backup"),
            SectionTab("more/entity-members", "Members"),
        )

    /**
     * Matches the employee overview exactly or as the parent of a sub-path, and the other employee
     * tabs by plain prefix, so "more/w2/detail" counts as an employee route.
     */
    fun isEmployeeRoute(route: String): Boolean =
        route == "more/employee" || route.startsWith("more/employee/") ||
            route.startsWith("more/contractors") ||
            route.startsWith("more/1099-nec") ||
            route.startsWith("more/employees") ||
            route.startsWith("more/w2") ||
            route.startsWith("more/timesheets") ||
            route.startsWith("more/pay-runs")

    fun isCompanyRoute(route: String): Boolean =
        route.startsWith("more/budget") ||
            route.startsWith("more/assets") ||
            route.startsWith("more/taxes") ||
            route.startsWith("more/advisor")

    /**
     * Same shape as isEmployeeRoute: the settings tab is matched exactly or with a trailing slash,
     * and the rest by prefix.
     */
    fun isSettingsRoute(route: String): Boolean =
        route == "more/settings" || route.startsWith("more/settings/") ||
            route.startsWith("more/devices") ||
            route.startsWith("more/entities") ||
            route.startsWith("more/entity-branding") ||
            route.startsWith("more/entity-members") ||
            route.startsWith("more/bank-sync") ||
            route.startsWith("more/backup")

    /**
     * Tabs for [route], or null if no section strip applies (e.g. Home).
     */
    fun tabsForRoute(
        route: String,
        showCompany: Boolean,
        showEmployee: Boolean,
    ): List<SectionTab>? =
        when {
            // Home and an empty or whitespace-only route show no strip.
            route == "home" || route.isBlank() -> null
            // The first true branch wins: section prefixes are tested before the more/ groups, and
            // employee before company before settings.
            route.startsWith("banking") -> banking
            route.startsWith("customer") -> customer
            route.startsWith("vendor") -> vendor
            // A hidden employee or company group yields null instead of falling through, e.g.
            // "more/w2" with showEmployee false gives no strip.
            isEmployeeRoute(route) -> if (showEmployee) employee else null
            isCompanyRoute(route) -> if (showCompany) company else null
            // Settings has no visibility flag, so its strip is shown for all of its routes.
            isSettingsRoute(route) -> settings
            else -> null
        }

    /**
     * Detail routes map onto their list tab; otherwise the longest matching tab route wins,
     * falling back to the first tab.
     */
    fun selectedTab(route: String, tabs: List<SectionTab>): SectionTab? {
        // Maps detail and create routes to the list tab they belong to; null means no mapping and
        // leaves the choice to the prefix match below.
        val tabRoute =
            when {
                // Tested before the account branch, so a route like
                // "banking/accounts/3/transactions" selects Transactions, not Accounts.
                route.startsWith("banking/tx") ||
                    route.startsWith("banking/transaction") ||
                    route.contains("/transactions") ||
                    route.contains("/transaction/create") -> "banking/transactions"
                route.startsWith("banking/account") -> "banking/accounts"
                route.startsWith("banking/category") -> "banking/categories"
                route.startsWith("customer/invoice") -> "customer/invoices"
                // "customer/customer" also prefixes "customer/customers", so both the list route
                // and detail routes land on the Customers tab.
                route.startsWith("customer/customer") -> "customer/customers"
                route.startsWith("customer/product") -> "customer/products"
                // "vendor/bills" itself does not start with "vendor/bill/", so it is left to the
                // prefix match, which finds the same tab.
                route.startsWith("vendor/bill/") || route == "vendor/bill/create" -> "vendor/bills"
                route.startsWith("vendor/vendor") -> "vendor/vendors"
                route.startsWith("more/contractors") -> "more/contractors"
                route.startsWith("more/1099-nec") -> "more/1099-nec"
                route.startsWith("more/employees") -> "more/employees"
                route.startsWith("more/w2") -> "more/w2"
                route.startsWith("more/timesheets") -> "more/timesheets"
                route.startsWith("more/pay-runs") -> "more/pay-runs"
                route.startsWith("more/budget") -> "more/budget"
                route.startsWith("more/assets") -> "more/assets"
                route.startsWith("more/taxes") -> "more/taxes"
                route.startsWith("more/advisor") -> "more/advisor"
                route.startsWith("more/devices") -> "more/devices"
                route.startsWith("more/entities") -> "more/entities"
                route.startsWith("more/entity-branding") -> "more/entity-branding"
                route.startsWith("more/entity-members") -> "more/entity-members"
                route.startsWith("more/bank-sync") -> "more/bank-sync"
                route.startsWith("more/backup") -> "more/backup"
                else -> null
            }
        // If the mapped route is not among tabs, the prefix match runs; sorting by length makes
        // the most specific tab win, e.g. "banking/import/review" matches both "banking" and
        // "banking/import" and picks the latter. Requiring an exact match or a slash keeps
        // "banking" from matching "bankingX". With no match the first tab is chosen, so the result
        // is null only for an empty list.
        return tabRoute?.let { tr -> tabs.firstOrNull { it.route == tr } }
            ?: tabs.sortedByDescending { it.route.length }.firstOrNull { tab ->
                route == tab.route || route.startsWith("${tab.route}/")
            }
            ?: tabs.firstOrNull()
    }

    /** Root route of the section containing [route]. */
    fun sectionRoot(route: String): String =
        when {
            // Uses the same branch order as tabsForRoute but ignores the visibility flags.
            route.startsWith("banking") -> "banking"
            route.startsWith("customer") -> "customer"
            route.startsWith("vendor") -> "vendor"
            // Each more/ group's root is the route of its first tab, e.g. company routes return
            // "more/budget".
            isEmployeeRoute(route) -> "more/employee"
            isCompanyRoute(route) -> "more/budget"
            // After this branch, unclassified more/ routes fall back to "more" and anything else
            // to "home".
            isSettingsRoute(route) -> "more/settings"
            else -> if (route.startsWith("more")) "more" else "home"
        }
}
