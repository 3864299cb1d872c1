/*
 * Holds the app's fixed navigation menu as an ordered list of sections with their routes and
 * labels, and filters that menu against a map from section keys to access levels. visibleSections,
 * canView, canEdit and defaultPinRoutes all read the map the same way, with a missing key counting
 * as no access. labelForRoute and getSections work on the full menu with no access check.
 */
package com.valvinor.finances.nativeapp.ui

object AppMenu {
    /**
     * Declaration order is the display order for sections and their items. Account has no section
     * key on itself or its items, so it stays visible for every access map.
     */
    private val sections: List<AppMenuSection> = listOf(
        AppMenuSection(
            id = "account",
            label = "Account",
            section = null,
            items = listOf(
                AppMenuItem("more/profile", "Profile"),
                AppMenuItem("__sign_out__", "Sign out"),
            ),
        ),
        AppMenuSection(
            id = "my_time",
            label = "My time",
            requiresMyTime = true,
            items = listOf(AppMenuItem("more/my-time", "My timesheet", requiresMyTime = true)),
        ),
        AppMenuSection(
            id = "customer",
            label = "Customer",
            section = "customer",
            items = listOf(
                AppMenuItem("customer", "Customer", "customer"),
                AppMenuItem("customer/invoices", "Invoices", "customer"),
                AppMenuItem("customer/customers", "Customers", "customer"),
                AppMenuItem("customer/products", "Products", "customer"),
                AppMenuItem("customer/templates", "Templates", "customer"),
                AppMenuItem("customer/recurring", "Recurring", "customer"),
                AppMenuItem("customer/ar-aging", "AR aging", "customer"),
                AppMenuItem("customer/revenue-report", "Reports", "customer"),
            ),
        ),
        AppMenuSection(
            id = "vendor",
            label = "Vendor",
            section = "vendor",
            items = listOf(
                AppMenuItem("vendor", "Vendor", "vendor"),
                AppMenuItem("vendor/bills", "Bills", "vendor"),
                AppMenuItem("vendor/vendors", "Vendors", "vendor"),
                AppMenuItem("vendor/templates", "Templates", "vendor"),
                AppMenuItem("vendor/ap-aging", "AP aging", "vendor"),
                AppMenuItem("vendor/spend-report", "Reports", "vendor"),
            ),
        ),
        AppMenuSection(
            id = "banking",
            label = "Banking",
            section = "banking",
            items = listOf(
                AppMenuItem("banking", "Banking", "banking"),
                AppMenuItem("banking/transactions", "Transactions", "banking"),
                AppMenuItem("banking/accounts", "Accounts", "banking"),
                AppMenuItem("banking/categories", "Categories", "banking"),
                AppMenuItem("banking/import", "Import", "banking"),
            ),
        ),
        AppMenuSection(
            id = "employee",
            label = "Employee",
            section = "employee",
            items = listOf(
                AppMenuItem("more/employee", "Employee", "employee"),
                AppMenuItem("more/contractors", "Contractors", "employee"),
                AppMenuItem("more/1099-nec", "1099-NEC", "employee"),
                AppMenuItem("more/employees", "Employees", "employee"),
                AppMenuItem("more/w2", "W-2", "employee"),
                AppMenuItem("more/timesheets", "Timesheets", "employee"),
                AppMenuItem("more/pay-runs", "Pay runs", "employee"),
            ),
        ),
        AppMenuSection(
            id = "company",
            label = "Company",
            section = "company",
            items = listOf(
                AppMenuItem("more/budget", "Budget", "company"),
                AppMenuItem("more/assets", "Assets", "company"),
                AppMenuItem("more/taxes", "Taxes", "company"),
                AppMenuItem("more/advisor", "Advisor", "company"),
            ),
        ),
        AppMenuSection(
            id = "settings",
            label = "Settings",
            section = "settings",
            items = listOf(
                AppMenuItem("more/settings", "Settings", "settings"),
                AppMenuItem("more/devices", "Signed-in devices"),
                AppMenuItem("more/entities", "Entities", "settings"),
                AppMenuItem("more/bank-sync", "Bank sync", "settings"),
                AppMenuItem("more/backup", "Backup & data", "settings"),
                AppMenuItem("more/entity-members", "Members", "settings"),
            ),
        ),
    )

    /**
     * Returns the whole menu unfiltered, including sections the caller may not view.
     */
    fun getSections(): List<AppMenuSection> = sections

    /**
     * Returns the label of the first item, in declaration order, whose route matches, and ignores
     * access. Only routes that match no item fall back to the two fixed ones, so "vendor/bills"
     * gives "Bills", "home" gives "Home" and an unknown route gives null.
     */
    fun labelForRoute(route: String): String? =
        sections.asSequence()
            .flatMap { it.items }
            .find { it.route == route }
            ?.label
            ?: when (route) {
                "home" -> "Home"
                "more" -> "More"
                else -> null
            }

    /**
     * Drops the sections the caller cannot see, then filters the items inside the sections kept,
     * then drops any section left empty. With {"customer" to "view"} and canAccessMyTime false,
     * only Account with both items and Customer with all eight remain, because every other keyed
     * section reads as "none".
     */
    fun visibleSections(
        sectionsMap: Map<String, String>,
        canAccessMyTime: Boolean,
    ): List<AppMenuSection> =
        sections.filterNot { section ->
            when {
                // The My time flag is checked first, so it hides such a section whatever its key.
                section.requiresMyTime && !canAccessMyTime -> true
                section.section == null -> false
                else -> !canView(sectionsMap, section.section)
            }
        }.map { section ->
            section.copy(
                items = section.items.filter { item ->
                    when {
                        // Items that need My time depend only on the flag, not on the map.
                        item.requiresMyTime -> canAccessMyTime
                        // An item without a key shows whenever its section survives, so Signed-in
                        // devices still disappears when Settings is hidden.
                        item.section == null -> true
                        else -> canView(sectionsMap, item.section)
                    }
                },
            )
        }.filter { it.items.isNotEmpty() }

    // A missing access level counts as "none".
    fun canView(sections: Map<String, String>, key: String): Boolean =
        (sections[key] ?: "none") != "none"

    /**
     * Only the exact level "edit" grants editing; "view", other strings and a missing key give
     * false, while canView accepts anything but "none".
     */
    fun canEdit(sections: Map<String, String>, key: String): Boolean =
        (sections[key] ?: "none") == "edit"

    /**
     * Adds banking, customer and vendor in that fixed order when each is viewable. {"customer" to
     * "view", "vendor" to "edit"} yields ["customer", "vendor"], and an empty map gives an empty
     * list.
     */
    fun defaultPinRoutes(sectionsMap: Map<String, String>): List<String> {
        val out = mutableListOf<String>()
        if (canView(sectionsMap, "banking")) out.add("banking")
        if (canView(sectionsMap, "customer")) out.add("customer")
        if (canView(sectionsMap, "vendor")) out.add("vendor")
        return out.take(4)
    }
}
