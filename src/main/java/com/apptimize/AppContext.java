package com.apptimize;

public class AppContext
{
}
