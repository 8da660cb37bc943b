/*
 * Shows a five-second countdown splash and reports app start to the Umeng push SDK. It then opens
 * MainActivity when the user taps the button or when the timer finishes, and finishes itself in
 * both cases. onDestroy cancels the timer so a skipped splash does not launch MainActivity a
 * second time.
 */
package com.app.webstudy

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil

import com.app.webstudy.databinding.ActivitySplashBinding
import com.umeng.message.PushAgent

class SplashActivity : AppCompatActivity() {
    lateinit var binding: ActivitySplashBinding
    private lateinit var timer: CountDownTimer
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_splash)
        PushAgent.getInstance(this).onAppStart()
        binding.btnMain.setOnClickListener {
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            finish()
        }
        timer = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division after adding a second: 4990 ms left gives 5990 / 1000 = 5,
                // shown as "5s", and 990 ms gives "1s".
                binding.tvTimes.text = ((millisUntilFinished + 1000) / 1000).toString() + "s"
            }

            override fun onFinish() {
                doOnFinish()
            }
        }.start()
    }

    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }

    private fun doOnFinish() {
        startActivity(Intent(this@SplashActivity, MainActivity::class.java))
        finish()
    }

}
