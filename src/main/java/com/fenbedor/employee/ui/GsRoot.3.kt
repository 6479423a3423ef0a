/*
 * Maps each Route value to one design screen and passes it the current AppState plus callbacks
 * into AppViewModel. Navigation works by handing the shared screen MutableState and a route name
 * string to setScreen. The attTab state chooses the tab the attendance log opens on, so every
 * caller sets the tab before it switches to ATTENDANCE. Home and account open the photo sheet by
 * resetting selectedId and raising sheetOpen. The attendance branch also builds a CSV export,
 * writes it into the app cache, and hands it to a share chooser through a FileProvider.
 */
package com.fenbedor.employee.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.core.content.FileProvider
import com.fenbedor.employee.data.AppState
import com.fenbedor.employee.domain.AppUpdateRow
import com.fenbedor.employee.ui.design.DsAwaitingScreen
import com.fenbedor.employee.ui.design.DsChangePasswordScreen
import com.fenbedor.employee.ui.design.DsDevicesScreen
import com.fenbedor.employee.ui.design.DsExpenseScreen
import com.fenbedor.employee.ui.design.DsExpensesListScreen
import com.fenbedor.employee.ui.design.DsHomeScreen
import com.fenbedor.employee.ui.design.DsLogScreen
import com.fenbedor.employee.ui.design.DsNotificationsScreen
import com.fenbedor.employee.ui.design.DsPenaltiesScreen
import com.fenbedor.employee.ui.design.DsProfileScreen
import com.fenbedor.employee.ui.design.DsUpdateScreen
import com.fenbedor.employee.ui.design.DsWeeklyLeaveScreen
import com.fenbedor.employee.ui.design.NoticeTarget
import com.fenbedor.employee.ui.screens.PayslipScreen
import java.io.File

// Draws the screen for the current route, with the state and callbacks each screen needs.
@Composable
private fun gsRootContent(
    route: Route,
    screen: MutableState<String>,
    attTab: MutableState<Int>,
    model: AppViewModel,
    context: Context,
    state: State<AppState>,
    updateStatus: AppUpdateRow?,
    avatarBitmap: MutableState<Bitmap?>,
    selectedId: MutableState<String?>,
    sheetOpen: MutableState<Boolean>,
    openDrawer: () -> Unit,
) {
    when (route) {
                // Home reads unreadCount from the same current state it passes in. Both navigation
                // lambdas are rebuilt each time this branch recomposes. openAttendance stores tab
                // 0 before it switches screen, so the log screen gets 0 as its initialTab.
                Route.HOME -> {
                    val openNotifications = { setScreen(screen, "NOTIFICATIONS") }
                    val openAttendance = { setAttendanceTab(attTab, 0); setScreen(screen, "ATTENDANCE") }
                    DsHomeScreen(
                        state = currentState(state),
                        unreadCount = currentState(state).unreadCount,
                        onOpenNotifications = openNotifications,
                        onOpenMenu = openDrawer,
                        onOpenAttendance = openAttendance,
                        onSubmitCityWeek = model::submitCityWeek,
                        onCheckIn = model::checkInPreflight,
                        onSubmitWeeklyLeave = model::submitWeeklyLeavePatterned,
                        onRetrySync = model::retrySync,
                        onDismissError = model::clearLastError,
                        onAcceptChain = model::acceptChainAssignment,
                        onRefresh = { model.refresh() },
                        avatarBitmap = avatar(avatarBitmap),
                        onChangePhoto = { selectedId.value = null; sheetOpen.value = true },
                        onCompanySchedule = model::saveCompanySchedule,
                    )
                }
                // Skipping returns to HOME. The update status may be null and is passed through
                // unchanged.
                Route.UPDATE -> DsUpdateScreen(
                    status = updateStatus,
                    installedVersionCode = 123,
                    onSkip = { setScreen(screen, "HOME") },
                )
                // onGoList switches to EXPENSE_LIST, and that screen's onBack returns to EXPENSES,
                // so the two screens move back and forth between each other.
                Route.EXPENSES -> DsExpenseScreen(
                    state = currentState(state),
                    unreadCount = currentState(state).unreadCount,
                    onOpenNotifications = { setScreen(screen, "NOTIFICATIONS") },
                    onOpenMenu = openDrawer,
                    onSubmitAdvance = model::submitAdvance,
                    onSubmitExpense = model::submitExpense,
                    onSubmitOrder = model::submitOrder,
                    onRefresh = { model.refresh() },
                    onGoList = { setScreen(screen, "EXPENSE_LIST") },
                )
                Route.EXPENSE_LIST -> DsExpensesListScreen(
                    state = currentState(state),
                    unreadCount = currentState(state).unreadCount,
                    onOpenNotifications = { setScreen(screen, "NOTIFICATIONS") },
                    onOpenMenu = openDrawer,
                    onBack = { setScreen(screen, "EXPENSES") },
                    onRefresh = { model.refresh() },
                )
                Route.LEAVES -> {
                    // A LaunchedEffect keyed on Unit runs once each time this branch enters
                    // composition. Leaving LEAVES and coming back pings the model again, but
                    // recompositions while the screen stays open do not.
                    LaunchedEffect(Unit) { model.pingScreenOpen(NoticeTarget.LEAVES) }
                    DsWeeklyLeaveScreen(
                        state = currentState(state),
                        unreadCount = currentState(state).unreadCount,
                        onOpenNotifications = { setScreen(screen, "NOTIFICATIONS") },
                        onOpenMenu = openDrawer,
                        onSubmitLeave = model::submitWeeklyLeavePatterned,
                    )
                }
                Route.ATTENDANCE -> {
                    // The lambda is remembered with context and the state holder as keys, so it
                    // survives recompositions. It reads currentState(state) only when invoked, so
                    // the CSV reflects the state at the moment of the tap, not when the lambda was
                    // created.
                    val exportMonth: (String) -> Unit = remember(context, state) {
                        { month ->
                            runCatching {
                                // runCatching catches any exception in these steps, from creating
                                // the directory to finding no share target, and drops it, so a
                                // failed export shows the user nothing. mkdirs returns false when
                                // the folder already exists, and that result is ignored.
                                val dir = File(context.cacheDir, "exports").apply { mkdirs() }
                                // The same fileName(month) names both the file and the share
                                // subject, so the two always match for a given month. writeText
                                // replaces any earlier export of that month in the cache.
                                val file = File(dir, com.fenbedor.employee.data.StatementExport.fileName(month))
                                file.writeText(com.fenbedor.employee.data.StatementExport.csv(currentState(state), month))
                                // The authority string must match a FileProvider registered for
                                // the app whose paths cover the exports cache folder. Otherwise
                                // getUriForFile throws and runCatching swallows the error.
                                val uri = FileProvider.getUriForFile(context, "com.fenbedor.golden_shine_app.fileprovider", file)
                                val intent = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/csv"
                                    putExtra(Intent.EXTRA_STREAM, uri)
                                    putExtra(Intent.EXTRA_SUBJECT, com.fenbedor.employee.data.StatementExport.fileName(month))
                                    // The read grant lets the app that receives the share open the
                                    // content URI without any storage permission of its own.
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                // FLAG_ACTIVITY_NEW_TASK is added because context is only typed as
                                // Context and may not be an Activity. The chooser title is the
                                // fixed label in quotes.
                                context.startActivity(Intent.createChooser(intent, "كشف الشهر").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                        }
                    }
                    // initialTab comes from attTab, which other branches set just before switching
                    // here: 0 from home, 1 for the log entry points, 5 for the expenses entry
                    // points.
                    DsLogScreen(
                        state = currentState(state),
                        unreadCount = currentState(state).unreadCount,
                        onOpenNotifications = { setScreen(screen, "NOTIFICATIONS") },
                        onOpenMenu = openDrawer,
                        onEditDayTimes = model::updateDayTimes,
                        initialTab = attendanceTab(attTab),
                        onExportMonth = exportMonth,
                        onRefresh = { model.refresh() },
                    )
                }
                // Back leads to ACCOUNT, the screen whose onOpenPayslip leads here.
                Route.PAYSLIP -> PayslipScreen(
                    state = currentState(state),
                    onSubmitTicket = model::submitPayslipTicket,
                    onBack = { setScreen(screen, "ACCOUNT") },
                    onRefresh = { model.refresh() },
                )
                Route.ACCOUNT -> {
                    // onOpenLog and onOpenExpenses reuse ATTENDANCE with tabs 1 and 5 instead of
                    // separate routes. onOpenHome also lands on ATTENDANCE, with tab 0, rather
                    // than on the HOME route.
                    DsProfileScreen(
                        state = currentState(state),
                        unreadCount = currentState(state).unreadCount,
                        onOpenNotifications = { setScreen(screen, "NOTIFICATIONS") },
                        onOpenMenu = openDrawer,
                        onOpenLog = { setAttendanceTab(attTab, 1); setScreen(screen, "ATTENDANCE") },
                        onOpenExpenses = { setAttendanceTab(attTab, 5); setScreen(screen, "ATTENDANCE") },
                        onOpenLeaves = { setScreen(screen, "LEAVES") },
                        onOpenPenalties = { setScreen(screen, "PENALTIES") },
                        onOpenPayslip = { setScreen(screen, "PAYSLIP") },
                        onOpenHome = { setAttendanceTab(attTab, 0); setScreen(screen, "ATTENDANCE") },
                        avatarBitmap = avatar(avatarBitmap),
                        onChangePhoto = { selectedId.value = null; sheetOpen.value = true },
                        onRefresh = { model.refresh() },
                    )
                }
                Route.PENALTIES -> {
                    // Penalties pings the model with the PROFILE target, once each time this
                    // branch enters composition.
                    LaunchedEffect(Unit) { model.pingScreenOpen(NoticeTarget.PROFILE) }
                    DsPenaltiesScreen(
                        unreadCount = currentState(state).unreadCount,
                        onOpenNotifications = { setScreen(screen, "NOTIFICATIONS") },
                        onBack = { setScreen(screen, "ACCOUNT") },
                        onRefresh = { model.refresh() },
                    )
                }
                // The filtered list is empty when no open chain item is missing a receipt time.
                // Confirming or extending calls the model directly.
                Route.AWAITING -> DsAwaitingScreen(
                    // السلاسل المفتوحة التي لم تُستلَم بعد.
                    chain = currentState(state).chain.filter { it.open && it.receivedAt == null },
                    onConfirmReceipt = model::confirmWear,
                    onExtendDue = model::extendWear,
                    onBack = { setScreen(screen, "HOME") },
                )
                Route.NOTIFICATIONS -> DsNotificationsScreen(
                    state = currentState(state),
                    unreadCount = currentState(state).unreadCount,
                    onOpenNotifications = { setScreen(screen, "NOTIFICATIONS") },
                    onOpenMenu = openDrawer,
                    onBack = { setScreen(screen, "HOME") },
                    onMarkRead = { id -> model.markRead(id) },
                    onMarkAllRead = { model.markAllRead() },
                    onAckAttachment = model::ackAttachmentNotice,
                    onOpenTarget = { target ->
                        when (target) {
                            // Targets map to routes the same way the profile buttons do. EXPENSES
                            // and LOG open ATTENDANCE on tabs 5 and 1, with the tab set first.
                            // MESSAGE has no screen and leaves navigation unchanged.
                            NoticeTarget.LEAVES -> setScreen(screen, "LEAVES")
                            NoticeTarget.EXPENSES -> { setAttendanceTab(attTab, 5); setScreen(screen, "ATTENDANCE") }
                            NoticeTarget.LOG -> { setAttendanceTab(attTab, 1); setScreen(screen, "ATTENDANCE") }
                            NoticeTarget.HOME -> setScreen(screen, "HOME")
                            NoticeTarget.PAYSLIP -> setScreen(screen, "PAYSLIP")
                            NoticeTarget.PROFILE -> setScreen(screen, "ACCOUNT")
                            NoticeTarget.MESSAGE -> {}
                        }
                    },
                )
                Route.CHANGE_PASSWORD -> {
                    // The phone is read at composition. A missing profile or phone gives an empty
                    // string, which is still passed to changePassword. onForgot and onBack both
                    // return to ACCOUNT.
                    val phone = currentState(state).profile?.phone.orEmpty()
                    DsChangePasswordScreen(
                        onChange = { old, new -> model.changePassword(phone, old, new) },
                        onForgot = { setScreen(screen, "ACCOUNT") },
                        onBack = { setScreen(screen, "ACCOUNT") },
                    )
                }
                // thisDeviceId is read from the model on each composition. Request, verify and
                // resend are model method references, so they reach the model in whatever order
                // the screen invokes them.
                Route.DEVICES -> DsDevicesScreen(
                    deviceId = model.thisDeviceId,
                    onLogoutElsewhere = model::requestLogoutOtherDevices,
                    onVerifyLogout = model::verifyLogoutDevices,
                    onResendLogoutOtp = model::resendLogoutDevicesOtp,
                    onBack = { setScreen(screen, "ACCOUNT") },
                )
            }
}
