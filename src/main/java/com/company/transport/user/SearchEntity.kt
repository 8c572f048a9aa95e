package com.company.transport.user

/**
 * Filters of the personnel list (UserActivity): keyword, comma list of role ids ("2,5"),
 * relation (0 all, 1 职员, 2 外协) and paging. Changed in place by UserModel.
 */
class SearchEntity(
    var companyId: Int,
    var name: String,
    var jobList: String,
    var relation: Int,
    var page: Int,
    var pageSize: Int
)
