package com.example.myplayer
