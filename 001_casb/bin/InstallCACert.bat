@echo off
rem Installs the gateway CA certificate into the trusted root store of this machine (run as administrator).
set CERTFILE=%TEMP%\gateway-ca.cer
> "%CERTFILE%" echo -----BEGIN CERTIFICATE-----
>> "%CERTFILE%" echo #replacecertbase64
>> "%CERTFILE%" echo -----END CERTIFICATE-----
certutil -addstore -f Root "%CERTFILE%"
del "%CERTFILE%"
pause
