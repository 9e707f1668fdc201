package ru.jalreno.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jalreno.app.ui.AppViewModel

/** One test a job, through MainActivity's screen against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val repo = TestBackend.repo

    @get:Rule
    val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        scenario?.close()
    }

    private fun launch(link: String? = null) {
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java).setData(link?.let(Uri::parse)))
    }

    private fun waitForText(text: String, present: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    /** Waits, as a person would, until the screen's view model has finished what the last tap started. */
    private fun settle() {
        var vm: AppViewModel? = null
        scenario!!.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        vm!!.settle()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun clickIcon(description: String) = compose.onNodeWithContentDescription(description).performClick()
    private fun clickInDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    private fun type(label: String, value: String) = compose.onNodeWithText(label).performTextReplacement(value)

    private fun signIn(user: Pair<String, String>, link: String? = null) {
        launch(link)
        type("Email", user.first)
        type("Пароль", user.second)
        click("Войти")
        waitForText("· ${user.first}")
    }

    /** A list made on the server, then the user signs in and opens it. */
    private fun openList(user: Pair<String, String>, title: String, vararg items: String): Int {
        val auth = TestBackend.bearer(user)
        val id = runBlocking { repo.createList(auth, title, null, null).id }
        items.forEach { runBlocking { repo.createItem(auth, id, it, 1, null) } }
        signIn(user)
        waitForText(title)
        click(title)
        waitForText("Обновления: Connected")
        items.forEach { waitForText(it) }
        return id
    }

    @Test
    fun registerShowsTheServersMessage() {
        launch()
        click("Нет аккаунта? Регистрация")
        type("Имя", "Вера")
        type("Email", "vera-${System.nanoTime()}@example.test")
        type("Пароль", "secret1")
        click("Зарегистрироваться")
        waitForText("Регистрация прошла успешно. Теперь войдите.")
    }

    @Test
    fun loginShowsTheServersErrorThenTheUsersLists() {
        val user = TestBackend.newUser("Глеб")
        launch()
        type("Email", user.first)
        type("Пароль", "wrong-password")
        click("Войти")
        waitForText("Неверный email или пароль")
        type("Пароль", user.second)
        click("Войти")
        waitForText("Глеб · ${user.first}")
    }

    @Test
    fun logoutReturnsToSignIn() {
        signIn(TestBackend.newUser())
        clickIcon("Меню")
        click("Выйти")
        waitForText("Нет аккаунта? Регистрация")
    }

    @Test
    fun listsShowActiveAndArchivedWithCategoryAndOwner() {
        val user = TestBackend.newUser()
        val other = TestBackend.newUser("Борис")
        val auth = TestBackend.bearer(user)
        runBlocking {
            val food = repo.createCategory(auth, "Еда", "#10B981", "🍎").id
            repo.createList(auth, "Продукты", null, food)
            repo.archiveList(auth, repo.createList(auth, "Старый", null, null).id)
            val otherAuth = TestBackend.bearer(other)
            repo.createShare(otherAuth, repo.createList(otherAuth, "Дача", null, null).id, user.first, "viewer")
        }
        signIn(user)
        waitForText("Продукты")
        waitForText("🍎 Еда")
        waitForText("Владелец: Борис · просмотр")
        waitForText("Архив")
        waitForText("Старый")
    }

    @Test
    fun createAListWithDescriptionAndCategory() {
        val user = TestBackend.newUser()
        runBlocking { repo.createCategory(TestBackend.bearer(user), "Праздник", "#EC4899", "🎁") }
        signIn(user)
        clickIcon("Добавить")
        type("Название", "День рождения")
        type("Описание", "в субботу")
        click("🎁 Праздник")
        click("Сохранить")
        waitForText("Список создан")
        waitForText("День рождения")
        click("День рождения")
        waitForText("в субботу")
        assertEquals("Праздник", runBlocking { repo.lists(TestBackend.bearer(user)) }.lists.single().category_name)
    }

    @Test
    fun editAList() {
        openList(TestBackend.newUser(), "Черновик")
        clickIcon("Меню списка")
        click("Редактировать")
        type("Название", "Чистовик")
        click("Сохранить")
        waitForText("Список обновлён")
        waitForText("Чистовик")
    }

    @Test
    fun archiveAListThenRestoreIt() {
        openList(TestBackend.newUser(), "Сезонный")
        clickIcon("Меню списка")
        click("В архив")
        clickInDialog("В архив")
        waitForText("Список отправлен в архив")
        waitForText("Архив")
        click("Восстановить")
        clickInDialog("Восстановить")
        waitForText("Список восстановлен из архива")
        waitForText("Архив", present = false)
    }

    @Test
    fun deleteTheOpenList() {
        openList(TestBackend.newUser(), "Лишний")
        clickIcon("Меню списка")
        click("Удалить")
        clickInDialog("Удалить")
        waitForText("Списков пока нет")
    }

    @Test
    fun openAListShowsItsItemsAndSubscribesTheSocket() {
        openList(TestBackend.newUser(), "Кухня", "Хлеб", "Соль")
    }

    @Test
    fun addAnItem() {
        val user = TestBackend.newUser()
        val id = openList(user, "Покупки")
        clickIcon("Добавить")
        type("Название", "Молоко")
        type("Количество", "2")
        type("Заметка", "3,2%")
        click("Сохранить")
        waitForText("Молоко × 2")
        waitForText("3,2%")
        val item = runBlocking { repo.items(TestBackend.bearer(user), id) }.items.single()
        assertEquals("Молоко" to 2, item.name to item.quantity)
    }

    @Test
    fun editAnItem() {
        val user = TestBackend.newUser()
        val id = openList(user, "Покупки", "Чай")
        clickIcon("Изменить Чай")
        type("Название", "Зелёный чай")
        type("Количество", "3")
        click("Сохранить")
        waitForText("Зелёный чай × 3")
        assertEquals(3, runBlocking { repo.items(TestBackend.bearer(user), id) }.items.single().quantity)
    }

    @Test
    fun checkAndUncheckAnItem() {
        openList(TestBackend.newUser(), "Покупки", "Сыр")
        compose.onNode(isToggleable()).performClick()
        waitForText("Куплено · 1")
        compose.onNode(isToggleable()).performClick()
        waitForText("Куплено", present = false)
    }

    @Test
    fun deleteAnItem() {
        openList(TestBackend.newUser(), "Покупки", "Соль")
        clickIcon("Удалить Соль")
        clickInDialog("Удалить")
        waitForText("В списке пока ничего нет")
    }

    @Test
    fun clearTheCheckedItems() {
        openList(TestBackend.newUser(), "Покупки", "Рис", "Гречка")
        compose.onAllNodes(isToggleable())[0].performClick()
        waitForText("Куплено · 1")
        compose.onAllNodes(isToggleable())[0].performClick()
        waitForText("Куплено · 2")
        settle()
        click("Очистить")
        waitForText("Куплено", present = false)
    }

    @Test
    fun createEditAndDeleteACategory() {
        signIn(TestBackend.newUser())
        clickIcon("Меню")
        click("Категории")
        type("Новая категория", "Бытовое")
        click("🍎")
        click("Создать")
        waitForText("🍎 Бытовое")
        clickIcon("Изменить Бытовое")
        type("Название", "Дом")
        click("Сохранить")
        waitForText("🍎 Дом")
        clickIcon("Удалить Дом")
        waitForText("Категорий пока нет")
    }

    @Test
    fun shareAListByEmailAndRemoveTheShare() {
        val other = TestBackend.newUser("Дина")
        openList(TestBackend.newUser(), "Общий")
        clickIcon("Меню списка")
        click("Поделиться")
        type("Email пользователя", other.first)
        click("Просмотр")
        clickInDialog("Поделиться")
        waitForText("Дина · просмотр")
        clickIcon("Убрать ${other.first}")
        waitForText("Списком пока никто не пользуется")
    }

    @Test
    fun createAndRevokeTheInviteLink() {
        openList(TestBackend.newUser(), "По ссылке")
        clickIcon("Меню списка")
        click("Поделиться")
        click("Создать ссылку-приглашение")
        waitForText("?join=")
        click("Отозвать ссылку")
        waitForText("Создать ссылку-приглашение")
    }

    @Test
    fun anInviteLinkOpenedBeforeLoginIsJoinedAfterIt() {
        val owner = TestBackend.bearer(TestBackend.newUser())
        val link = runBlocking {
            val id = repo.createList(owner, "Семейный", null, null).id
            repo.createInvite(owner, id, "editor").invite!!.url
        }
        signIn(TestBackend.newUser(), link)
        waitForText("Вы присоединились к списку «Семейный»")
        waitForText("Обновления: Connected")
    }

    @Test
    fun editTheProfileNameAndPassword() {
        val user = TestBackend.newUser("Анна")
        signIn(user)
        clickIcon("Меню")
        click("Профиль")
        type("Имя", "Анна-Мария")
        type("Текущий пароль", user.second)
        type("Новый пароль", "secret22")
        click("Сохранить")
        waitForText("Профиль обновлён")
        waitForText("Анна-Мария · ${user.first}")
        runBlocking { repo.login(user.first, "secret22") }
    }

    @Test
    fun offlineBannerShowsQueuedChangesUntilTheyAreSent() {
        val user = TestBackend.newUser()
        val id = openList(user, "В дороге")
        setOnline(false)
        waitForText("Офлайн-режим")
        clickIcon("Добавить")
        type("Название", "Вода")
        click("Сохранить")
        waitForText("Офлайн · 1 изменений ожидают синхронизации")
        setOnline(true)
        waitForText("Офлайн", present = false)
        compose.waitUntil(10_000) { runBlocking { repo.items(TestBackend.bearer(user), id) }.items.any { it.name == "Вода" } }
    }
}
