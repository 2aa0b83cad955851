/*
 * Lets the user enter, check and store an http base URL, then hands control to MainActivity. The
 * companion's save and load pair over private shared preferences is the shared state: onCreate
 * uses it to prefill the field, the save handler writes to it, and the cancel handler reads it.
 * Saving runs normalizeBaseUrl, then a scheme and host check, then stores the URL and opens
 * MainActivity with a forced reload.
 */
package com.prinoto.grcwebapplication

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class SetupActivity : AppCompatActivity() {

    companion object {
        private const val PREFS = "kiosk_prefs"
        private const val KEY_BASE_URL = "base_url"

        /**
         * apply() writes to disk in the background but updates the in-memory value at once, so a
         * loadBaseUrl call made straight after already sees the new URL.
         */
        fun saveBaseUrl(ctx: Context, baseUrl: String) {
            ctx.getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit()
                .putString(KEY_BASE_URL, baseUrl)
                .apply()
        }

        /**
         * Returns null when no URL has ever been saved.
         */
        fun loadBaseUrl(ctx: Context): String? {
            return ctx.getSharedPreferences(PREFS, MODE_PRIVATE)
                .getString(KEY_BASE_URL, null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 설정 화면에서도 화면 꺼짐 방지(키오스크 유지)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_setup)

        val urlInput = findViewById<EditText>(R.id.urlInput)
        val errorText = findViewById<TextView>(R.id.errorText)
        val saveBtn = findViewById<Button>(R.id.saveBtn)
        val cancelBtn = findViewById<Button>(R.id.cancelBtn)

        // 이미 저장된 값이 있으면 보여주기(수정 시 편하게)
        loadBaseUrl(this)?.let { urlInput.setText(it) }

        saveBtn.setOnClickListener {
            errorText.visibility = View.GONE

            val raw = urlInput.text?.toString()?.trim()
            // A null field becomes an empty string, which normalizeBaseUrl rejects as blank.
            val normalized = normalizeBaseUrl(raw.orEmpty())

            if (normalized == null) {
                showError(errorText, "http:// 로 시작하는 올바른 주소를 입력하세요.\n예) http://192.168.0.10")
                return@setOnClickListener
            }

            // 최소한의 포맷 체크 (스킴 + 호스트 존재)
            val uri = Uri.parse(normalized)
            if (uri.scheme != "http" || uri.host.isNullOrBlank()) {
                showError(errorText, "호스트가 포함된 주소를 입력하세요.\n예) http://192.168.0.10")
                return@setOnClickListener
            }

            // 저장 후 MainActivity로 이동
            saveBaseUrl(this, normalized)

            val intent = Intent(this, MainActivity::class.java).apply {
                // If MainActivity is already in the task, the activities above it are removed and
                // that instance gets the intent instead of a new copy being created.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // 리로드 요청 extra
                putExtra(MainActivity.EXTRA_FORCE_RELOAD, true)
            }
            startActivity(intent)
            finish()
        }

        cancelBtn.setOnClickListener {
            // 설정 취소 = 저장된 값이 있으면 Main으로 복귀, 없으면 그대로 유지
            val saved = loadBaseUrl(this)
            // With no saved URL the button does nothing, so the user stays here until a valid URL
            // is saved.
            if (!saved.isNullOrBlank()) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }

    private fun showError(errorText: TextView, msg: String) {
        errorText.text = msg
        errorText.visibility = View.VISIBLE
    }

    private fun normalizeBaseUrl(input: String): String? {
        if (input.isBlank()) return null
        // 끝에 / 제거
        val trimmed = input.removeSuffix("/")
        // http만 허용
        if (!trimmed.startsWith("http://")) return null
        return trimmed
    }
}
