package app.lft.core

/** Flag penghentian bersama; pemanggil menyetel [stopped] untuk menghentikan pengiriman. */
class SendGroup {
    @Volatile var stopped = false
}
