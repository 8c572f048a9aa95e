/*
 * Saves the picked value's string form as the orderDeadline issue field in the view model.
 */
package com.company.transport.dismantle

class OrderDeadlineCallback(private val activity: DismantleActivity) : Function1<Any, Unit> {
    override fun invoke(p1: Any) {
        activity.viewModel.setIssue("orderDeadline", p1.toString())
    }
}
