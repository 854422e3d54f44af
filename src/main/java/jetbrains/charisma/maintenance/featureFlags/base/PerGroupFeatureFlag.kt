package jetbrains.charisma.maintenance.featureFlags.base

import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import org.springframework.stereotype.Service

/** On for the logged-in user when he shares a group with the FeatureFlag entity of this name. */
open class PerGroupFeatureFlag(private val name: String) {
    val isEnabled: Boolean
        get() {
            // With nobody logged in the group list is empty, so the flag is off.
            val userGroups = loggedInUserOrNull?.getProperty("groups").groups()
            val flag = DnqUtils.getTransientStore().findFirst("FeatureFlag", "name", name)
            // A missing flag entity reads as having no groups, so this gives false, never null.
            return flag?.getProperty("groups").groups().any { it in userGroups }
        }

    /**
     * " a, ,b" gives [a, b]; null or blank gives an empty list.
     */
    private fun String?.groups() = orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
}

@Service("newCreateIssueScreenFeatureFlag")
class NewCreateIssueScreenFeatureFlag : PerGroupFeatureFlag("newCreateIssueScreen")
